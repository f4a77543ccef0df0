#!/usr/bin/env bash
# Starts the backend on this machine: a throwaway PostgreSQL cluster (port 5433, trust auth, in
# /tmp/storyteller-pg, where the postgres user can reach it) and the Parse Server on
# 127.0.0.1:1337, then waits until the server answers. The server's log, files and the mail and
# push stand-ins' output go to server/.run; stop.sh ends both.
set -euo pipefail
cd "$(dirname "$0")"
run=$PWD/.run
pg=/tmp/storyteller-pg
pgbin=/usr/lib/postgresql/15/bin
[ -d node_modules ] || npm install --no-audit --no-fund
bash stop.sh
rm -rf "$run" "$pg" && mkdir -p "$run" "$pg"
chown postgres "$pg"
su postgres -c "$pgbin/initdb -D $pg/data -A trust -U postgres" > "$pg/initdb.log"
su postgres -c "$pgbin/pg_ctl -D $pg/data -o '-p 5433 -k $pg -c listen_addresses=127.0.0.1' -l $pg/pg.log -w start" > /dev/null
su postgres -c "$pgbin/createdb -h 127.0.0.1 -p 5433 storyteller"
(cd "$run" && exec nohup node ../index.js > parse.log 2>&1) &
echo $! > "$run/parse.pid"
for _ in $(seq 60); do
  if curl -sf http://127.0.0.1:1337/parse/health > /dev/null; then
    echo "Parse Server ready on http://127.0.0.1:1337/parse"
    exit 0
  fi
  sleep 1
done
cat "$run/parse.log" >&2
exit 1
