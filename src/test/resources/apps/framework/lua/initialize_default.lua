-- Runs first in every app's Lua state; traceException is called in the framework's own state.
function traceException(appId, message)
  sandbox:getGlobalSandbox():put("lastError", appId .. ": " .. tostring(message))
end
