# The sample role's operation script: writes the greeting of the operation's parameters into an
# artifact file of the operation and returns it.
import logging
import os

import maestro

op = maestro.operation
greeting = op['parms'].get('greeting', 'hello')
logging.info('sample role operation %s with parms %s', op['id'], op['parms'])
with open(os.path.join(op['artifacts_path'], 'greeting.txt'), 'w') as f:
    f.write(greeting + '\n')
op['return_value'] = greeting
