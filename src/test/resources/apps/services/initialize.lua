-- One function a job: each runs a service from the registry (or the helper global) and puts what
-- it answers into the global sandbox, where the test reads it.
local function R(key, value) sandbox:getGlobalSandbox():put(key, value) end
local S = registryGetService

function jobDevice()
  local d = S("device")
  R("device.bundle", d.bundleidentifier)
  R("device.network", d.networkStatus)
end

function jobLocale() R("locale.hello", S("locale").hello) end

function jobFile() R("file.data", S("file"):load("data.txt")) end

function jobLocalNotification()
  S("localnotification"):add({title = "Meeting", action = "Open", body = "b1", datetime = os.time() + 60})
end

function jobImage()
  local img = S("image"):load("qr.png")
  R("image.width", img.width)
end

function jobImageFrom(key, path)
  coroutine.wrap(function() R(key, S("image"):load(path).width) end)()
end

function jobZbar()
  local found = S("zbar"):scanImage(S("image"):load("qr.png"))
  R("zbar.data", found[1].data)
end

function jobEmail()
  S("email"):send({recipients = {"a@example.com"}, subject = "Hi", body = "Body"})
end

function jobContacts()
  local c = S("contacts")
  c:load(function(svc, ok) R("contacts.first", c.all[1].fullName) end)
end

function jobAppManagement() R("apps.path", S("appmanagement"):pathForApp("services")) end

function jobPermission() R("permission.camera", S("permission"):check("camera")) end

function jobLocation()
  S("location"):start(function(l) R("location.latitude", l.latitude) end)
end

function jobDocumentPreview() R("documentpreview.open", S("documentpreview"):open("doc.pdf")) end

function jobMp3Start() R("mp3.started", S("mp3"):start("data://services/rec.mp3")) end
function jobMp3Stop() R("mp3.path", S("mp3"):stop()) end

function jobBeacon()
  local b = S("beacon")
  b:addRangeWatcher(function(uuid, beacons) R("beacon.major", beacons[1].major) end)
  b:addRegion("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
end

function jobWeixin()
  local w = S("weixin")
  R("weixin.installed", w.installed)
  R("weixin.share", w:share({kind = "text", text = "hi"}))
end

function jobHelper()
  R("helper.json", helper:tojson('{"a":[1,2]}').a[2])
  R("helper.md5", helper:md5String("abc"))
  R("helper.url", helper:urlencode("a b&c"))
  helper:save("k", "v", "services")
  R("helper.load", helper:load("k", "services"))
  helper:phonecall("10086")
end

function jobTakePhoto()
  helper:takePhoto({allowsCrop = false, camera = false,
    onsuccess = function(img) R("photo.width", img.width) end, oncancel = function() end})
end

function jobScan()
  S("zbar"):scan(function(svc, data) R("scan.data", data) end)
end

function jobScreen()
  S("screen"):show({qName = "label", id = "tv", text = "On the second screen", width = 200, height = 40})
end

function jobNavigationBar() S("device").navigationBarHidden = true end

function jobUnzip(url) R("unzip.dir", helper:unzip(url, "unzipped", true)) end

function jobHttpImage(root, url) root:addChild({qName = "image", id = "net", src = url, width = 84, height = 84}, 0) end

function jobBusy() helper:startBusy(nil, "Loading") helper:setProgress(0.5) end
function jobStopBusy() helper:stopBusy() end

function jobPushActivity() helper:pushActivity({name = "mediaplayer", param = '{"title":"Clip"}'}) end

function jobNetwork()
  netBinding = sandbox:getGlobalSandbox().dispatcher:bind("NETWORK_CHANGED", function(e) R("network", e.object) end)
end

function jobShake()
  shakeBinding = sandbox:getGlobalSandbox().dispatcher:bind("Shake", function(e) R("shake", "shaken") end)
end

function jobExpiring() helper:save("soon", "v", "services", os.time() + 1) end
function jobLoadExpiring() R("expiring.load", tostring(helper:load("soon", "services"))) end
