-- the four pagers under a header, each with two list pages; every page change is reported as
-- "<name>.will" / "<name>.change"
local function R(key, value) sandbox:getGlobalSandbox():put(key, value) end

local function list(id)
  return {qName = "list", id = id, section_count = function() return 1 end, row_count = function() return 20 end, row_height = function() return 40 end,
    row_data = function(l, section, row) return {identifier = "row", text = string.format("row %d", row)} end,
    row_layout = function(l, identifier)
      return {qName = "view", height = 40, subitems = {{qName = "label", data = "text", height = 40}}}
    end}
end

local function pager(qName, name, height)
  return box:addChild({qName = qName, height = height, headerHeight = 60, headerKeep = 20,
    header = {qName = "label", text = name .. " header", height = 60, color = "#000000"},
    willchange = function(w, i) R(name .. ".will", i) end,
    onchange = function(w, i) R(name .. ".change", i) end,
    onHeaderStateChanged = function(w, state) R(name .. ".header", state) end,
    subitems = {list(name .. "1"), list(name .. "2")}})
end

function onCreated(ctx)
  complex = pager("complexlist", "complex", 200)
  moveup = pager("pelroriamoveup", "moveup", 120)
  oldmoveup = pager("mycustomermoveup", "oldmoveup", 120)
  moveupheader = pager("moveupheader", "moveupheader", 120)
  for _, name in ipairs({"complex", "moveup", "oldmoveup", "moveupheader"}) do
    _ENV[name .. "1"]:reload()
    _ENV[name .. "2"]:reload()
  end
end
