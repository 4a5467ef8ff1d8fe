-- the download manager reports every task change to these page functions
local log = {}
local function note(s)
  table.insert(log, s)
  sandbox:getGlobalSandbox():put("mw", table.concat(log, " "))
end
function addTask(id) note("add" .. id) end
function updateProgress(id, n) sandbox:getGlobalSandbox():put("mw.progress" .. id, n) end
function updateStatus(id, n) note(string.format("status%s=%d", id, n)) end
function deleteTask(id) note("delete" .. id) end

function onCreated(ctx)
  tasks:setTasks({{status = 2, vid = 5, icon = "images/video.png", size = "1", duration = "90", title = "Old video"}})
end
