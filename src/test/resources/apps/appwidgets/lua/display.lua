function onCreated(ctx)
  score:setDataProvider({s = "3.5"})
  chart.params = {{label = "Jan", bar_max_value = 40, point_max_value = 30, bar_color = "3366CC", point_color = "CC3333"},
                  {label = "Feb", bar_max_value = 20, point_max_value = 35, bar_color = "3366CC", point_color = "CC3333"}}
end
