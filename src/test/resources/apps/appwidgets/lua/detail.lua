function onCreated(ctx)
  local v = sandbox:getAppSandbox():get("vid")
  vid.text = "detail of " .. (v and string.format("%d", v) or "none")
end
