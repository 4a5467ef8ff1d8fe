-- One function a job of the app's own services (the names MaryKayActivity registers): each calls
-- its service and puts what comes back into the global sandbox, where the test reads it.
local function R(key, value) sandbox:getGlobalSandbox():put(key, value) end
local S = registryGetService

function jobShare() R("share.result", S("share"):share({text = "Hello"})) end

function jobOpenWebView(url) S("shareservice"):openWebView(url) end

function jobForeground() S("shareservice"):addOnForegroundCB(function() R("fg.called", true) end) end

function jobWechat(path) S("androidwechat"):shareToWX("Look", {path}) end

function jobSalesforce()
  local sf = S("salesforce")
  sf:loginIfRequired(function() R("sf.token", sf:getAccessToken()) end)
end

function jobGtm()
  local g = S("gtm")
  g:setUserProperty("tier", "gold")
  g:logEventParam("purchase", {item = "lipstick"})
end

function jobDownload(url, path)
  local d = S("downloader")
  d:addHeader("X-Token", "t1")
  d:downloadFile(url, path, function() R("dl.ok", true) end, function() R("dl.ok", false) end)
end

function jobImagePicker()
  local p = S("imagepicker")
  p:addTranslation("Pick", "Done", "Cancel")
  p:setResize("10", "5")
  p:addcallbackselectDone(function(img) R("picker.width", img.width) R("picker.height", img.height) end)
  p:showPicker()
end

function jobContactPicker()
  local c = S("contactpicker")
  c:addcallbackselectDone(function(contact) R("contact", contact.name .. " " .. contact.phone) end)
  c:showPicker()
end

function jobSchedule()
  local s = S("scheduleclient")
  s:storePushCallback(function() R("schedule.opened", true) end)
  s:addnotification("a1", "Time for class", "60")
end

function jobBeautyContest(dir)
  local b = S("beautycontest")
  b.callback_selectPicture = function(name) R("bc.selected", name) end
  b:selectPicture(dir, "photo1.jpg", false, "select")
end

function jobFingerprint() R("fp.available", S("fingerprint"):isTouchIDAvailable()) end

function jobPdf(path) R("pdf.open", S("pdfviewer"):open(path)) end

function jobVersionUpdate(url)
  coroutine.wrap(function()
    S("versionupdate"):beginLoad(url)
    R("vu.returned", true)
  end)()
end

function jobAudio(url)
  local a = S("audioplayer")
  a:loadFunc(function() R("audio.playing", true) end, function(ok) R("audio.completed", ok) end, function() end)
  a:play(url)
end

function jobGenericDownload(url, path)
  local g = S("genericdownload")
  local info = g:add("video1", url, path, false)
  info:addProgressWatcher(function(i, p) R("gd.progress", p) end)
  info:addStatusWatcher(function(i, status) R("gd.status", status) end)
  g:resume("video1")
end

function jobCalendar()
  local c = S("calendar")
  local id = c:addEvent("Party", "1700000000", "Mine")
  R("cal.exists", c:isEventExist(id))
  R("cal.again", c:addEvent("Party", "1700000000", "Mine") == id)
  R("cal.removed", c:removeEvent(id))
end
