function onCreated(ctx)
  people.__row_action = function(w, s, r) return {qName="button", width=60, height=40, label="Del", onclick="status.text = 'deleted'"} end
  people.__row_moveable = function(w, s, r) return true end
  people.__row_onmove = function(w, fs, fr, ts, tr) status.text = "moved " .. fr .. " to " .. tr end
  people:setDataProvider({items = {{name = "Alice"}, {name = "Bob"}, {name = "Carol"}}})
end
