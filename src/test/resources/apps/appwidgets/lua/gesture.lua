function onCreated(ctx)
  pad.onSwipe = function(direction, w) sandbox:getGlobalSandbox():put("gesture", "swipe " .. direction .. " on " .. w.id) end
end
