#!/bin/sh
# Stand-in for the project script ci.sh that system/XCi drives as `DIR/ci.sh ACTION...`; it is
# not the real CI script. The app is the command in $CI_APP (a long sleep by default), started in
# the background; its pid is kept in ci.pid beside this script and its output in log/app.log.
dir=$(cd "$(dirname "$0")" && pwd)
cd "$dir" || exit 1
app=${CI_APP:-sleep 86400}
pidfile="$dir/ci.pid"

pid() {
  p=$(cat "$pidfile" 2>/dev/null) && kill -0 "$p" 2>/dev/null && echo "$p"
}

for action in "$@"; do
  p=$(pid)
  case "$action" in
    build) echo "build: nothing to compile in $dir" ;;
    publish) echo "publish: nothing to publish from $dir" ;;
    run) echo "run: $app"; sh -c "$app" || exit $? ;;
    start)
      if [ -n "$p" ]; then echo "start: already running, pid $p"; continue; fi
      mkdir -p log
      sh -c "exec $app" >>log/app.log 2>&1 </dev/null &
      echo $! >"$pidfile"
      echo "start: pid $!" ;;
    kill)
      if [ -z "$p" ]; then echo "kill: not running"; rm -f "$pidfile"; continue; fi
      kill "$p"
      while kill -0 "$p" 2>/dev/null; do sleep 0.1; done
      rm -f "$pidfile"
      echo "kill: pid $p stopped" ;;
    info) echo "info: dir $dir, app '$app', pid ${p:-none}" ;;
    rmlog) rm -rf log; echo "rmlog: log/ removed" ;;
    rmtmp) rm -rf tmp; echo "rmtmp: tmp/ removed" ;;
    pid) [ -n "$p" ] && echo "$p" ;;
    cpu) [ -n "$p" ] && ps -o %cpu= -p "$p" | awk '{printf "%d\n", $1}' ;;
    ram) [ -n "$p" ] && awk '/^VmRSS:/ {print $2}' "/proc/$p/status" ;;
    read) [ -n "$p" ] && awk '/^read_bytes:/ {print $2}' "/proc/$p/io" ;;
    write) [ -n "$p" ] && awk '/^write_bytes:/ {print $2}' "/proc/$p/io" ;;
    disk) [ -n "$p" ] && du -sk "$dir" | cut -f1 ;;
    *) echo "unknown action: $action" >&2; exit 2 ;;
  esac
done
exit 0
