local function R(key, value) sandbox:getGlobalSandbox():put(key, value) end
function onCreated(ctx)
  date.showparams = {date = {year = "2024", month = "2", day = "29"}, success = function(s) R("date", s) end}
  time.showparams = {date = "09:05", success = function(s) R("time", s) end}
  all.showparams = {date = "2024-02-29 09:05", success = function(s) R("all", s) end}
end
