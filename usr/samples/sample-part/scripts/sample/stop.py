# The sample role's stop script: records that it ran in the role's data and the work file.
import logging
import os

import maestro

logging.info('sample role stop with parms %s', maestro.parms)
maestro.role['stop'] = True
with open(os.path.join(maestro.node['tmpdir'], 'sample-role.log'), 'a') as f:
    f.write('stop\n')
