function onCreated(ctx)
  picker = box:addChild({qName = "contact", height = 1,
    success = function(name, number) who.text = name .. " " .. number end})
end
