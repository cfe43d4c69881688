#!/usr/bin/env python3
"""Stand-in server for the outside sites the app calls (they can't be reached here): the home
list (resources.example), the update check (updates.example) and the shared-folder site the
import page browses (the lanzou hosts). It is an HTTP proxy on 127.0.0.1 that also answers CONNECT
and then speaks TLS with a certificate it makes at start for those host names, so the app keeps
its own addresses; the JVM is pointed at it with http(s).proxyHost/Port and a trust store.

    python3 stubs/server.py WORKDIR [PORT]

WORKDIR receives cert.pem, key.pem and trust.p12 (password changeit); an update.json put there
replaces stubs/update.json. Shared folders are the folders under stubs/lanzou: a folder link is
https://wwa.lanzoux.com/<folder name>."""
import hashlib, json, os, re, ssl, subprocess, sys, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = ['resources.example', 'updates.example', 'wwa.lanzoux.com', 'lanzouw.com', 'whkj.lanzout.com',
         'image.woozooo.com']
PAGE_SIZE = 3
SECRET = os.urandom(8).hex()
STARTED = str(int(time.time()))


def token(*parts):
    return hashlib.sha256('|'.join((SECRET,) + parts).encode()).hexdigest()[:16]


def folders():
    root = os.path.join(HERE, 'lanzou')
    return {name: sorted(os.listdir(os.path.join(root, name))) for name in sorted(os.listdir(root))}


def fid_of(folder):
    return str(int(hashlib.sha256(folder.encode()).hexdigest()[:6], 16))


def file_id(folder, name):
    return 'i' + hashlib.sha256(f'{folder}/{name}'.encode()).hexdigest()[:10]


def file_info(folder, name, with_time=True):
    path = os.path.join(HERE, 'lanzou', folder, name)
    item = {'id': file_id(folder, name), 'name_all': name, 'size': f'{os.path.getsize(path) / 1024:.1f} K',
            'ico': name.rsplit('.', 1)[-1]}
    if with_time:
        item['time'] = time.strftime('%Y-%m-%d', time.localtime(os.path.getmtime(path)))
    return item


def find_file(fid):
    for folder, names in folders().items():
        for name in names:
            if file_id(folder, name) == fid:
                return folder, name
    return None


def folder_page(folder):
    fid = fid_of(folder)
    return f'''<!DOCTYPE html><html><head><meta charset="utf-8"><title>{folder}</title></head><body>
<div id="infos"></div>
<script type="text/javascript">
var pgs;
var ib7a = '{STARTED}';
var _h6 = '{token('k', fid, STARTED)}';
pgs =1;
function more(){{
    $.ajax({{
        type : 'post',
        url : '/filemoreajax.php',
        data : {{ 'lx':2, 'fid':{fid}, 'uid':'1', 'pg':pgs, 'rep':'0', 't':ib7a, 'k':_h6, 'up':1, }},
        dataType : 'json'
    }});
}}
function sou(wd){{
    $.ajax({{ type : 'post', url : '/search/s.php', data : {{ 'wd':wd, 'sign':'{fid}x{token('sign', fid)}', }} }});
}}
// 隐藏 空文件夹提示
</script></body></html>'''


def file_page(fid, name):
    return (f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{name}</title></head><body>'
            f'<a href="/tp/{fid}">{name}</a> <a href="https://wwa.lanzoux.com/down/{fid}" download>下载</a>'
            '</body></html>')


class Handler(BaseHTTPRequestHandler):
    host = None

    def do_CONNECT(self):
        self.send_response(200, 'Connection established')
        self.end_headers()
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(self.server.workdir, 'cert.pem'), os.path.join(self.server.workdir, 'key.pem'))
        self.request = context.wrap_socket(self.connection, server_side=True)
        self.setup()
        self.host = self.path.split(':')[0]
        self.close_connection = False

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        self.route(urllib.parse.parse_qs(self.rfile.read(length).decode()))

    def route(self, form):
        url = urllib.parse.urlsplit(self.path)
        host = url.hostname or self.host or self.headers.get('Host', '').split(':')[0]
        path, query = url.path, urllib.parse.parse_qs(url.query)
        names = folders()
        if host == 'resources.example' and path == '/api/resources':
            return self.send_file(os.path.join(HERE, 'resources.json'), 'application/json')
        if host == 'updates.example' and path == '/api/index.php' and query.get('api') == ['get_update']:
            own = os.path.join(self.server.workdir, 'update.json')
            return self.send_file(own if os.path.exists(own) else os.path.join(HERE, 'update.json'), 'application/json')
        if host == 'lanzouw.com' and path == '/filemoreajax.php' and form is not None:
            return self.send_json(self.folder_list(form, names))
        if host == 'whkj.lanzout.com' and path == '/search/s.php' and form is not None:
            return self.send_json(self.search(form, names))
        if host == 'wwa.lanzoux.com':
            match = re.fullmatch(r'/(?:tp/|down/)?([\w-]+)', path)
            key = match and match.group(1)
            if key in names and path == '/' + key:
                return self.send_body(folder_page(key).encode(), 'text/html; charset=utf-8')
            found = key and find_file(key)
            if found and path.startswith('/down/'):
                with open(os.path.join(HERE, 'lanzou', *found), 'rb') as f:
                    return self.send_body(f.read(), 'application/zip', found[1])
            if found:
                return self.send_body(file_page(key, found[1]).encode(), 'text/html; charset=utf-8')
        self.send_body(b'not found', 'text/plain', status=404)

    @staticmethod
    def folder_list(form, names):
        field = lambda name: form.get(name, [''])[0]
        folder = next((n for n in names if fid_of(n) == field('fid')), None)
        if folder is None or field('t') != STARTED or field('k') != token('k', field('fid'), STARTED):
            return {'zt': 4, 'info': '请刷新，重试', 'text': []}
        page = int(field('pg')) if field('pg').isdigit() else 1
        items = names[folder][(page - 1) * PAGE_SIZE:page * PAGE_SIZE]
        if page < 1 or not items:
            return {'zt': 2, 'info': '没有了', 'text': []}
        return {'zt': 1, 'info': 'sucess', 'text': [file_info(folder, n) for n in items]}

    @staticmethod
    def search(form, names):
        fid, _, sign = form.get('sign', [''])[0].partition('x')
        folder = next((n for n in names if fid_of(n) == fid), None)
        if folder is None or sign != token('sign', fid):
            return {'zt': 0, 'info': 'sign错误', 'item': []}
        word = form.get('wd', [''])[0]
        return {'zt': 1, 'info': 'sucess', 'item': [file_info(folder, n, False) for n in names[folder] if word in n]}

    def send_json(self, data):
        self.send_body(json.dumps(data, ensure_ascii=False).encode(), 'application/json')

    def send_file(self, path, kind):
        with open(path, 'rb') as f:
            self.send_body(f.read(), kind)

    def send_body(self, body, kind, attachment=None, status=200):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        if attachment:
            self.send_header('Content-Disposition', "attachment; filename*=UTF-8''" + urllib.parse.quote(attachment))
        self.end_headers()
        self.wfile.write(body)


def make_certificate(workdir):
    os.makedirs(workdir, exist_ok=True)
    cert, key, trust = (os.path.join(workdir, n) for n in ('cert.pem', 'key.pem', 'trust.p12'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
                    '-days', '7', '-subj', '/CN=stub', '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in HOSTS)],
                   check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert, '-keystore', trust,
                    '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 18480), Handler)
    server.workdir = os.path.abspath(sys.argv[1])
    make_certificate(server.workdir)
    print('stand-in server on', server.server_address, flush=True)
    server.serve_forever()
