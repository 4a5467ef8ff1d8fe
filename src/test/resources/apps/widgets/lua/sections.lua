function onCreated(ctx)
  people:setDataProvider({sections = {["$default"] = {header = {title = "Friends"}}}, items = {{name = "Alice"}, {name = "Bob"}}})
end
