function onCreated(ctx)
  pad.onSwipe = function(direction) sandbox:getGlobalSandbox():put("gesture", "swipe " .. direction) end
end
