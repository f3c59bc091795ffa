#!/bin/sh
# Runs a Java program with the database engine on its class path and this installation's database
# as the default one:  wrapper.sh [java options] <class> [arguments]
dir=$(cd "$(dirname "$0")" && pwd)
exec java -Dinstall.root="$dir" -cp "$dir/lib/fsjclasses.jar${CLASSPATH:+:$CLASSPATH}" "$@"
