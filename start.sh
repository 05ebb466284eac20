#!/usr/bin/env bash
# Starts the streaming server and search API stand-ins, then the app (Launch) under Robolectric;
# the stand-ins end when the app ends. Extra arguments go to Maven, e.g. -Dlaunch.seconds=600.
cd "$(dirname "$0")" || exit 1
java stubs/StreamServer.java 8000 & stream=$!
java stubs/SearchApi.java 8001 & search=$!
trap 'kill $stream $search' EXIT
mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dspotify.api=http://localhost:8001 "$@"
