# The sample role's install script: records that it ran in the role's data and the work file.
import logging
import os

import maestro

logging.info('sample role install with parms %s', maestro.parms)
maestro.role['install'] = True
with open(os.path.join(maestro.node['tmpdir'], 'sample-role.log'), 'a') as f:
    f.write('install\n')
