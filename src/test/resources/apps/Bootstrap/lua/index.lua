function onCreated(ctx)
  title.text = "Hello from Lua"
end
