function onCreated(ctx)
  movie.onplaybackstate = function(w, s) state.text = s end
end
