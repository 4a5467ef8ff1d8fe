function onCreated(ctx)
  cam:setSceneList({{name="frame", path="data://scenecamera/mask.png", thumbnail="data://scenecamera/mask.png"},
    {name="plain", path="data://scenecamera/mask.png", thumbnail="data://scenecamera/mask.png"}})
end

function saveAlbum(source, path, type, data)
  result.text = table.concat({source, type, data.scene, data.effect, data.source, path}, "|")
end
