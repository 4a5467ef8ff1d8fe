function onCrop()
  helper:advancedTakePhoto({width="20", height="30",
    onsuccess=function(img) result.text = "cropped " .. img:getWidth() .. "x" .. img:getHeight() end,
    oncancel=function() result.text = "cancelled" end})
end
