#!/bin/sh
# Sets up the desktop and sound card stand-ins of the main program's run in a home folder (default $HOME):
# - registers browser.sh (the stand-in web browser and file editor) as the desktop's handler for web links,
#   html and text files and folders: $HOME/.local/share/applications/hosts-stub-browser.desktop and
#   $HOME/.local/share/applications/mimeapps.list (GTK, used by java.awt.Desktop, reads both);
# - writes $HOME/.asoundrc: Java Sound's default ALSA device becomes a "file" plugin on the "null" device,
#   44100 Hz, 2 channels, S16_LE; capture reads $STATE/sound-in.raw (the pipe "sound.py source" writes) and is paced
#   by "sound.py pace", playback goes to "sound.py sink" ($STATE/sound-out.raw and its .log).
# STATE is $HOSTS_STUB_DIR or /tmp/hosts-stub. An existing .asoundrc or mimeapps.list there is replaced.
# Usage: setup-home.sh [HOME_DIR]
set -e
home="${1:-$HOME}"
stub="$(cd "$(dirname "$0")" && pwd)"
state="${HOSTS_STUB_DIR:-/tmp/hosts-stub}"
mkdir -p "$home/.local/share/applications" "$state"

cat > "$home/.local/share/applications/hosts-stub-browser.desktop" <<EOF
[Desktop Entry]
Type=Application
Name=Browser stand-in
Exec=env HOSTS_STUB_DIR=$state $stub/browser.sh %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;text/html;text/plain;inode/directory;application/octet-stream;
NoDisplay=true
EOF

cat > "$home/.local/share/applications/mimeapps.list" <<EOF
[Default Applications]
x-scheme-handler/http=hosts-stub-browser.desktop
x-scheme-handler/https=hosts-stub-browser.desktop
text/html=hosts-stub-browser.desktop
text/plain=hosts-stub-browser.desktop
inode/directory=hosts-stub-browser.desktop
application/octet-stream=hosts-stub-browser.desktop
EOF

cat > "$home/.asoundrc" <<EOF
# Sound card stand-in (stubs/hosts/setup-home.sh): default device = ALSA file plugin on the null device.
pcm.!default {
	type asym
	playback.pcm {
		type plug
		slave {
			pcm { type file; slave.pcm "null"; file "|python3 $stub/sound.py sink $state/sound-out.raw"; format "raw" }
			format S16_LE
			rate 44100
			channels 2
		}
	}
	capture.pcm {
		type plug
		slave {
			pcm { type file; slave.pcm "null"; file "|python3 $stub/sound.py pace"; infile "$state/sound-in.raw"; format "raw" }
			format S16_LE
			rate 44100
			channels 2
		}
	}
}
EOF
chmod +x "$stub/browser.sh"
