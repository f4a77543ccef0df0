#!/usr/bin/env bash
# Stops the Parse Server and the PostgreSQL cluster that start.sh started.
cd "$(dirname "$0")"
run=$PWD/.run
[ -f "$run/parse.pid" ] && kill "$(cat "$run/parse.pid")" 2> /dev/null && rm -f "$run/parse.pid"
[ -d /tmp/storyteller-pg/data ] && su postgres -c "/usr/lib/postgresql/15/bin/pg_ctl -D /tmp/storyteller-pg/data -m fast -w stop" > /dev/null 2>&1
true
