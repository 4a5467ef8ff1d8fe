local function R(key, value) sandbox:getGlobalSandbox():put(key, value) end
function fromPage(arg) R("web.lua", arg) end
function onCreated(ctx)
  custom:setDecidePolicyHandler(function(url) if url:find("blocked") then return "false" end return "true" end)
  custom:setFinishHandler(function(url) R("custom.finished", url) end)
  custom:setSchemeHandler("app", function(w, url) R("custom.scheme", url) end)
  custom:loadHTML("<p>custom page</p>", "")
  web:setSchemeHandler("app", function(w, url) R("web.scheme", url) end)
  web:loadHTML("<p>web page</p>", "")
end
