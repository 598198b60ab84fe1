# The sample role's start script: records that it ran in the role's data and the work file.
import logging
import os

import maestro

logging.info('sample role start with parms %s', maestro.parms)
maestro.role['start'] = True
with open(os.path.join(maestro.node['tmpdir'], 'sample-role.log'), 'a') as f:
    f.write('start\n')
maestro.role_status = 'RUNNING'
