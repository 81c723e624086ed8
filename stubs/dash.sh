# Stand-in for the shell library that $IMPORT_DASH imports (POSIX sh); it is not the real
# library. Use it as IMPORT_DASH='. /absolute/path/stubs/dash.sh'. It defines xip and xtemplate.

# The folder of this file, read from $IMPORT_DASH, since a sourced file cannot name itself in sh.
XDASH_DIR=$(dirname "${IMPORT_DASH#. }")

# This machine's IP addresses, one a line.
xip() {
  ip -o addr show | awk '{split($4, a, "/"); print a[1]}'
}

# xtemplate NAME DIR: lays the stand-in NAME from stubs/ into DIR.
xtemplate() {
  [ -f "$XDASH_DIR/$1" ] || { echo "xtemplate: no template $1" >&2; return 1; }
  mkdir -p "$2" && cp "$XDASH_DIR/$1" "$2/$1" && chmod +x "$2/$1" && echo "xtemplate: $1 laid in $2"
}
