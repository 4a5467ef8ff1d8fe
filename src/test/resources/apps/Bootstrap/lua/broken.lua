error("broken script")
