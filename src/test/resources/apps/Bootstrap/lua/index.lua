function onCreated(ctx)
  title.text = "Hello from Lua"
  -- a push reaching the running launcher; the binding is kept in a global so it is not collected
  pushBinding = sandbox:getGlobalSandbox().dispatcher:bind("PushNotification", function(e)
    sandbox:getGlobalSandbox():put("pushed", e.body)
  end)
end
