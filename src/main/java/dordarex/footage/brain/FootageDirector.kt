package dordarex.footage.brain
