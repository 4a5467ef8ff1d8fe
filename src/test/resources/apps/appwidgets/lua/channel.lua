function onCreated(ctx)
  ads:reloadData({{imageurl = "images/ad.png", vid = 7, title = "Ad"}})
  videos:reloadData('[{"title":"Lesson","length":"150","imageurl":"images/video.png","id":9,"score":"4"}]')
end
