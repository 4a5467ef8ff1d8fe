function onCreated(ctx)
  people.dragDownLayout = {qName = "label", height = 40, text = "Pull to refresh"}
  -- a row's data map is merged into its button: label and click handler per row
  local function tapped(b) status.text = "tapped " .. b:getLabel() end
  people:setDataProvider({items = {{row = {label = "Alice", onclick = tapped}}, {row = {label = "Bob", onclick = tapped}}}})
  people.onDragDownAction = function(w, refresh)
    status.text = "list refreshed"
    w:closeDragDown()
  end
  root:addChild({qName = "scrollview", marginTop = 370, height = 60, dragDownMinMovement = 20,
    dragDownLayout = {qName = "label", height = 40, text = "Pull the scroll"}, subitems = {{qName = "label", height = 100, text = "More"}}})
  scroll.onDragDownAction = function(w, refresh)
    status.text = "scroll refreshed"
    w:closeDragDown()
  end
end
