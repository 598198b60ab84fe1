# The sample part's installer: copies the part's role scripts into the agent's script directory
# and records the part in the node's parts.
import logging
import os
import shutil

import maestro

here = os.path.dirname(os.path.abspath(__file__))
scriptdir = maestro.node['scriptdir']
for role_type in os.listdir(os.path.join(here, 'scripts')):
    target = os.path.join(scriptdir, role_type)
    shutil.rmtree(target, ignore_errors=True)
    shutil.copytree(os.path.join(here, 'scripts', role_type), target)
    logging.info('installed the scripts of role type %s in %s', role_type, target)
maestro.node.setdefault('parts', {})[maestro.parturl] = {'installed': True}
