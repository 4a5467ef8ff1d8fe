function onCreated(ctx)
  people.dragDownLayout = {qName = "label", height = 40, text = "Pull to refresh"}
  people:setDataProvider({items = {{name = "Alice"}, {name = "Bob"}}})
  people.onDragDownAction = function(w, refresh)
    status.text = "list refreshed"
    w:closeDragDown()
  end
  scroll.onDragDownAction = function(w, refresh)
    status.text = "scroll refreshed"
    w:closeDragDown()
  end
end
