# Adds the agent's entries (maestro.entries, at the logging level maestro.level) to the log.
import logging

import maestro

for entry in maestro.entries:
    logging.log(maestro.level, entry)
