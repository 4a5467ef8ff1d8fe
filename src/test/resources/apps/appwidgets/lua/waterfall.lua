local function R(key, value) sandbox:getGlobalSandbox():put(key, value) end
-- rows, header and footer are views (the cell is the view's own layout) holding a label
local function pull(name)
  return {qName = "view", height = 40, subitems = {{qName = "label", text = name, height = 40, color = "#000000"}}}
end

-- a pull runs its action with true; the page ends the pull, and the action hears false
local function action(side)
  return function(w, start)
    R(side, start and "pulled" or "closed")
    if start then w:closeDragDown() end
  end
end

function onCreated(ctx)
  fall.dragDownLayout = pull("Pull down")
  fall.dragDownMinMovement = 20
  fall.onDragDownAction = action("down")
  fall.dragUpLayout = pull("Pull up")
  fall.dragUpMinMovement = 20
  fall.onDragUpAction = action("up")
  fall.__row_layout = function(w, identifier)
    return {qName = "view", subitems = {{qName = "label", data = "text", color = "#000000"}}}
  end
  fall.__row_data = function(w, section, row) return {identifier = "cell", text = string.format("item %d", row)} end
  fall.__cell_heights = function(w, row) return 30 + row * 10 end
  fall.__row_count = 4
  fall.__row_margin = 4
  fall.__column_margin = 4
  fall.__column_count = 2
end
