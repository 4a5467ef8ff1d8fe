function onCreated(ctx)
  field.onchange = function(w) out.text = "typed " .. w:getText() end
  field.onblur = function(w) out.text = "left field" end
  area.onchange = function(w) out.text = "area " .. w:getText() end
end
