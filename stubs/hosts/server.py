#!/usr/bin/env python3
"""Stand-in for the main program's web hosts: the help-file and script-library host (HelpLoader, ScriptMenu),
the image host (PopupImage) and the usage-log host (LogToWebserver). The run maps their host names
(helpfiles.example, images.example, usage-log.example, docs.example) to 127.0.0.1, e.g. with /etc/hosts lines.

GET and HEAD serve the file at the request path from the www/ folder beside this file (the path mirrors the
code's URLs, e.g. /pic/Projects/TestController/DeviceHelp/SystemCommands.dat), whatever the host name.
POST records the request body as one line "<time> <host><path> <body>" in $STATE/usage.log and answers 200;
the body of each usage-log post is the '|'-separated message LogToWebserver builds.
Every request is also noted in $STATE/access.log.

Plain HTTP listens on --http-port (80). HTTPS (the usage log's https:// address) listens on --https-port (443)
with a self-signed certificate for the host names; it is made with openssl on the first start, and keytool
puts it in $STATE/truststore.p12 (password "changeit"), which the Java run trusts through
-Djavax.net.ssl.trustStore=$STATE/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
With --hosts it adds "127.0.0.1 <names>" to /etc/hosts while it runs (only if a name is not mapped yet) and
takes that line out again when it stops.

Usage: server.py [--state DIR] [--bind 127.0.0.1] [--http-port 80] [--https-port 443] [--hosts]
STATE is --state, else $HOSTS_STUB_DIR, else /tmp/hosts-stub. It prints "ready" when both ports listen and
runs until SIGTERM or SIGINT.
"""
import argparse
import datetime
import http.server
import os
import signal
import socketserver
import ssl
import subprocess
import sys
import threading

HOST_NAMES = ['helpfiles.example', 'images.example', 'usage-log.example', 'docs.example']
HOSTS_FILE = '/etc/hosts'
HOSTS_MARK = '# hosts-stub'
HERE = os.path.dirname(os.path.abspath(__file__))
WWW = os.path.join(HERE, 'www')


def now():
	return datetime.datetime.now().strftime('%Y-%m-%dT%H:%M:%S')


class Handler(http.server.SimpleHTTPRequestHandler):
	state = None
	lock = threading.Lock()

	def __init__(self, *args, **kwargs):
		super().__init__(*args, directory=WWW, **kwargs)

	def note(self, fname, line):
		with self.lock:
			with open(os.path.join(self.state, fname), 'a', encoding='utf-8') as f:
				f.write(line + '\n')

	def log_message(self, fmt, *args):
		self.note('access.log', '%s %s %s' % (now(), self.headers.get('Host', '-') if hasattr(self, 'headers') and self.headers else '-', fmt % args))

	def list_directory(self, path):
		self.send_error(404, 'Not found')
		return None

	def do_POST(self):
		n = int(self.headers.get('Content-Length', '0') or 0)
		body = self.rfile.read(n).decode('latin-1')
		self.note('usage.log', '%s %s%s %s' % (now(), self.headers.get('Host', '-'), self.path, body))
		reply = b'OK\n'
		self.send_response(200)
		self.send_header('Content-Type', 'text/plain')
		self.send_header('Content-Length', str(len(reply)))
		self.end_headers()
		self.wfile.write(reply)


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
	daemon_threads = True
	allow_reuse_address = True


def make_cert(state):
	"""Self-signed certificate for the host names, and a PKCS12 trust store holding it for Java."""
	cert = os.path.join(state, 'cert.pem')
	key = os.path.join(state, 'key.pem')
	store = os.path.join(state, 'truststore.p12')
	if not (os.path.exists(cert) and os.path.exists(key)):
		san = ','.join('DNS:' + h for h in HOST_NAMES) + ',IP:127.0.0.1'
		subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
						'-subj', '/CN=' + HOST_NAMES[0], '-addext', 'subjectAltName=' + san,
						'-keyout', key, '-out', cert], check=True, capture_output=True)
		if os.path.exists(store):
			os.remove(store)
	if not os.path.exists(store):
		subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'hosts-stub', '-file', cert,
						'-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit'],
					   check=True, capture_output=True)
	return cert, key


def hosts_add():
	"""Adds one marked line for the names /etc/hosts does not map yet; returns the line or None."""
	with open(HOSTS_FILE) as f:
		text = f.read()
	known = set()
	for line in text.splitlines():
		parts = line.split('#')[0].split()
		known.update(parts[1:])
	missing = [h for h in HOST_NAMES if h not in known]
	if not missing:
		return None
	line = '127.0.0.1 ' + ' '.join(missing) + ' ' + HOSTS_MARK + ' ' + str(os.getpid())
	with open(HOSTS_FILE, 'a') as f:
		if text and not text.endswith('\n'):
			f.write('\n')
		f.write(line + '\n')
	return line


def hosts_remove(line):
	with open(HOSTS_FILE) as f:
		lines = f.read().splitlines(True)
	kept = [l for l in lines if l.rstrip('\n') != line]
	# /etc/hosts may be a bind mount: rewrite in place rather than replace the file.
	with open(HOSTS_FILE, 'w') as f:
		f.writelines(kept)


def main():
	ap = argparse.ArgumentParser(description='help, image and usage-log host stand-in')
	ap.add_argument('--state', default=os.environ.get('HOSTS_STUB_DIR', '/tmp/hosts-stub'))
	ap.add_argument('--bind', default='127.0.0.1')
	ap.add_argument('--http-port', type=int, default=80)
	ap.add_argument('--https-port', type=int, default=443)
	ap.add_argument('--hosts', action='store_true', help='map the host names to 127.0.0.1 in /etc/hosts while running')
	a = ap.parse_args()

	os.makedirs(a.state, exist_ok=True)
	Handler.state = a.state
	cert, key = make_cert(a.state)

	http_srv = Server((a.bind, a.http_port), Handler)
	https_srv = Server((a.bind, a.https_port), Handler)
	ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	ctx.load_cert_chain(cert, key)
	https_srv.socket = ctx.wrap_socket(https_srv.socket, server_side=True)

	added = hosts_add() if a.hosts else None

	def stop(signum, frame):
		raise KeyboardInterrupt
	signal.signal(signal.SIGTERM, stop)

	for srv in (http_srv, https_srv):
		threading.Thread(target=srv.serve_forever, daemon=True).start()
	print('ready', flush=True)
	try:
		signal.pause()
	except KeyboardInterrupt:
		pass
	finally:
		if added:
			hosts_remove(added)
		http_srv.server_close()
		https_srv.server_close()


if __name__ == '__main__':
	main()
