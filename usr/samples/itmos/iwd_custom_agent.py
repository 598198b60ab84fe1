# The ITM OS agent's custom step, which 015 CustomAgent runs through invoker.py as
#   invoker.py /0config/nodepkgs/common/scripts/itmos/iwd_custom_agent.py <connect|disconnect>
# (the action is also invoker.py's log directory, so the log is <request dir>/<action>/trace.log):
# connect when the monitor starts on the master agent with itm_connect true in deployment.json,
# disconnect when it stops. Plainest working form: it checks the action and logs it.
import logging
import sys

action = sys.argv[2]
if action not in ('connect', 'disconnect'):
    sys.exit('unknown action ' + action)
logging.info('ITM OS agent: %s', action)
