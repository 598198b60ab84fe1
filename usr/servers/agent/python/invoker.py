# Runs one agent script (see 004 cmd/PythonScript): python -u invoker.py <script> <log dir>,
# started in a request directory that holds in.json. The keys of in.json are the attributes of
# the module "maestro" while the script runs; afterwards the keys named in its "returns" list are
# written to out.json. The script's logging goes to <log dir>/trace.log.
import json
import logging
import os
import runpy
import sys
import types

script, logdir = sys.argv[1], sys.argv[2]
os.makedirs(logdir, exist_ok=True)
logging.basicConfig(filename=os.path.join(logdir, 'trace.log'), level=logging.DEBUG,
                    format='%(asctime)s %(levelname)s ' + os.path.basename(script) + ': %(message)s')

# a call without in.json (015 CustomAgent: invoker.py <script> <action>) runs with no attributes
data = {}
if os.path.exists('in.json'):
    with open('in.json') as f:
        data = json.load(f)
maestro = types.ModuleType('maestro')
maestro.__dict__.update(data)
sys.modules['maestro'] = maestro
sys.path.insert(0, os.path.dirname(os.path.abspath(script)))

try:
    runpy.run_path(script, run_name='__main__')
except SystemExit as e:
    if e.code:
        logging.error('%s exited with %s', script, e.code)
        sys.exit(e.code if isinstance(e.code, int) else 1)
except BaseException:
    logging.exception('%s failed', script)
    sys.exit(1)

if 'returns' in data:
    with open('out.json', 'w') as f:
        json.dump(dict((k, getattr(maestro, k)) for k in data['returns'] if hasattr(maestro, k)), f)
