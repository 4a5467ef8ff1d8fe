function onCreated(ctx)
  chart.params = {{label = "Jan", bar_max_value = 40, point_max_value = 30, bar_color = "3366CC", point_color = "CC3333"}}
end
