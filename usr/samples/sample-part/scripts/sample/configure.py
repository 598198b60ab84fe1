# The sample role's configure script: records that it ran in the role's data and the work file.
import logging
import os

import maestro

logging.info('sample role configure with parms %s', maestro.parms)
maestro.role['configure'] = True
with open(os.path.join(maestro.node['tmpdir'], 'sample-role.log'), 'a') as f:
    f.write('configure\n')
