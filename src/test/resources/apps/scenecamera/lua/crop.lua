function onCrop()
  helper:advancedTakePhoto({width=120, height=90,
    onsuccess=function(img) result.text = string.format("cropped %dx%d", img:getWidth(), img:getHeight()) end,
    oncancel=function() result.text = "cancelled" end})
end
