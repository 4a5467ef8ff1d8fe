-- a 2 x 3 table: a frozen title row (H0..H2), a frozen left column (R0, R1) and its cells
local function label() return {qName = "label", data = "text", height = 30, color = "#000000"} end
function onCreated(ctx)
  sheet = box:addChild({qName = "table", height = 300,
    __column_count = 3, __row_count = 2, __top_height = 30, __cell_width = 80, __cell_height = 30, __left_width = 60,
    __layout = function(w, identifier) return label() end,
    leftTopLayout = function(w, identifier) return label() end,
    __top_data = function(w, col) return {identifier = "top", text = string.format("H%d", col)} end,
    __left_data = function(w, row) return {identifier = "left", text = string.format("R%d", row)} end,
    __cell_data = function(w, row, col) return {identifier = "cell", text = string.format("%d/%d", row, col)} end})
end
