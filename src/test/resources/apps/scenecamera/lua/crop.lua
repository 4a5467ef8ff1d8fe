function onCrop()
  helper:advancedTakePhoto({width="20", height="30",
    onsuccess=function(img) result.text = string.format("cropped %dx%d", img:getWidth(), img:getHeight()) end,
    oncancel=function() result.text = "cancelled" end})
end
