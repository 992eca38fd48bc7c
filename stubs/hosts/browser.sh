#!/bin/sh
# Stand-in for the desktop's web browser and file editor (java.awt.Desktop browse/open: F1 help, Doc buttons,
# About links, the new-definition and script editors, the script directory). setup-home.sh registers it as the
# desktop's handler for web links, text files and folders. It records each address or file it is asked to
# open as one line "<time> <address>" in $STATE/opened.txt (STATE: $HOSTS_STUB_DIR or /tmp/hosts-stub).
state="${HOSTS_STUB_DIR:-/tmp/hosts-stub}"
mkdir -p "$state"
for a in "$@"; do
	printf '%s %s\n' "$(date '+%Y-%m-%dT%H:%M:%S')" "$a" >> "$state/opened.txt"
done
