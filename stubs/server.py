#!/usr/bin/env python3
# Stand-in for the app's backend: the PHP API (index.php/<Controller>/<action>, POST form,
# reply [code, payload]), the version XML, type logos, notice and legal pages, uploads, and the
# UDP message server. Own state, seeded from data.json. Control requests under /stub/ play the
# other parties (agents, companies, the system); GET /stub/state dumps the state.
# UDP messages (msgList, sysmsg, msg) carry: id (sender), name, title, msg (text), url, ts (ms).
import argparse, json, math, os, socket, struct, threading, time, zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.RLock()
S, FILES, ARGS = {}, {}, None


def reset():
    with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
        seed = json.load(f)
    S.clear(); S.update(seed, log=[], udp=[], last_ts=0); FILES.clear()


def now_ms():
    return int(time.time() * 1000)


def km(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 12742.0 * math.asin(math.sqrt(a))


def clean(d):
    return {k: v for k, v in d.items() if v is not None}


def company(cid):
    return next((c for c in S['companies'] if c['id'] == str(cid)), None)


def person(tel):
    return next((p for p in S['people'] if p['tel'] == str(tel)), None)


def agents_near(lat, lon, r=10.0):
    return [p for p in S['people'] if 'lat' in p and km(lat, lon, p['lat'], p['lon']) <= r]


def evals(**kw):
    return [e for e in S['evaluations'] if all(e.get(k) == v for k, v in kw.items())]


def company_json(c):
    ev = evals(comid=c['id'])
    star = round(sum(e['grade'] for e in ev) / len(ev)) if ev else c['star']
    return {'1': c['id'], '2': c['name'], '6': c['tel'], '21': c['updated'], '22': c['lon'], '23': c['lat'],
            '26': str(c['updated']), '27': str(star), '30': c['city'], '31': c['street'], '32': c['address'],
            '34': c['logo']}


def person_json(p):
    c = company(p.get('comid')) or {}
    return clean({'1': p['name'], '4': p.get('age'), '5': p.get('num'), '8': c.get('name'), '9': p.get('comid'),
                  '10': p.get('position'), '12': p['tel'], '18': str(p.get('updated', c.get('updated', 0))),
                  '20': p.get('resume'), '23': p.get('photo')})


def order_json(o):
    return clean({'1': o['partA'], '2': o.get('carnum'), '3': o['id'], '4': o['status'], '5': o['addtime'],
                  '6': o['updatetime'], '7': o.get('partB'), '10': o.get('lat'), '11': o.get('lon'), '14': o['type']})


def new_order(**o):
    oid = str(S['next_id']); S['next_id'] += 1
    o.update(id=oid, status=1, addtime=now_ms(), updatetime=now_ms())
    S['orders'][oid] = o
    return o


def set_status(o, status, operator=None):
    o.update(status=int(status), updatetime=now_ms())
    if operator:
        o['partB'] = operator
    elif o['status'] >= 2 and not o.get('partB') and o.get('comid'):
        staff = [p for p in S['people'] if p.get('comid') == o['comid']]
        o['partB'] = next((p['tel'] for p in staff if p.get('service') == o['type']), staff[0]['tel'] if staff else None)


def queue(kind, to, **m):
    ts = max(now_ms(), S['last_ts'] + 1); S['last_ts'] = ts
    m.update(kind=kind, to=str(to), ts=ts)
    S['messages'].append(m)
    return m


def ok(x):
    return [2000, x]


def fail(msg):
    return [4000, msg]


# ---- API: (params, host) -> [code, payload] ----

def get_product_list(p, h):
    return ok([{'1': t['id'], '2': t['name'], '4': t['updated'], '5': str(t['status']), '7': t['logo']}
               for t in S['ordertypes']])


def get_round_cmp(p, h):
    since = int(float(p.get('v') or 0))
    return ok([company_json(c) for c in S['companies'] if c['updated'] > since])


def get_company_products(p, h):
    c = company(p.get('b'))
    if not c:
        return fail('公司不存在')
    out = []
    for pr in c['products']:
        ev = evals(comid=c['id'], ordertype=pr['name'])
        out.append({'productName': pr['name'], 'introduce': pr['introduce'], 'price': pr['price'], 'count': len(ev),
                    'grade': round(sum(e['grade'] for e in ev) / len(ev), 2) if ev else 0.0})
    return ok(out)


def get_company_workers(p, h):
    if not company(p.get('d')):
        return fail('公司不存在')
    return ok([{'operationId': w['tel'], 'realname': w['name'], 'ordertype': w.get('service', ''),
                'count': len(evals(worker=w['tel'])), 'sumgrade': int(sum(e['grade'] for e in evals(worker=w['tel'])))}
               for w in S['people'] if w.get('comid') == str(p.get('d'))])


def get_order_grades(p, h):
    if not company(p.get('d')):
        return fail('公司不存在')
    out = []
    for e in evals(comid=str(p.get('d'))):
        w, u = person(e.get('worker')) or {}, e.get('user') or ''
        out.append({'ordertype': e['ordertype'], 'grade': e['grade'], 'content': e['content'], 'realname': w.get('name', ''),
                    'tel': u[:3] + '****' + u[-4:] if len(u) > 7 else u,
                    'time': time.strftime('%Y-%m-%d', time.localtime(e['ts']))})
    return ok(out)


def set_product_order(p, h):
    if not (p.get('b') and p.get('k') and p.get('l')) or not company(p.get('d')):
        return fail('预约信息不完整')
    o = new_order(kind='product', partA=p['b'], comid=p['d'], type=p['k'], typeid=p.get('e'), carnum=p['l'],
                  appoint=p.get('n'), insurance=p.get('m'), note=p.get('o'))
    return ok(clean({'1': o['partA'], '2': o.get('partB'), '5': o['id'], '8': o['status'], '9': o['addtime'],
                     '10': o['type'], '11': o['carnum'], '12': o['insurance']}))


def cancel_product_order(p, h):
    o = S['orders'].get(p.get('f'))
    if not o or o['status'] >= 16:
        return fail('订单不能取消')
    set_status(o, 3)
    return ok(o['id'])


def grade_product_order(p, h):
    o = S['orders'].get(p.get('f'))
    if not o:
        return fail('订单不存在')
    worker = p.get('c') if p.get('c') not in (None, '', 'null') else o.get('partB')
    S['evaluations'].append({'comid': o.get('comid'), 'worker': worker, 'user': o['partA'], 'ordertype': o['type'],
                             'grade': float(p.get('h') or 0), 'content': p.get('g', ''), 'ts': int(time.time()),
                             'orderid': o['id']})
    set_status(o, 32)
    return ok(o['id'])


def add_grade(p, h):
    o = S['orders'].get(p.get('b'))
    if p.get('h') == '1':
        if not o:
            return fail('订单不存在')
        set_status(o, 32)
    S['grades'].append(dict(p, kind='evaluate' if p.get('h') == '1' else 'complain', ts=now_ms()))
    return ok(p.get('b'))


def get_sure_user(p, h):
    w, c = person(p.get('m')), company(p.get('m'))
    if w:
        return ok(person_json(w))
    if c:
        return ok({'1': c['name'], '8': c['name'], '9': c['id'], '12': c['id'], '18': str(c['updated'])})
    m = next((m for m in S['messages'] if m['id'] == p.get('m')), None)  # a sender such as "system"
    if m:
        return ok({'1': m['name'], '12': m['id']})
    return fail('服务人员不存在')


def get_order_operator(p, h):
    o = S['orders'].get(p.get('f'))
    w = person(o.get('partB')) if o else None
    if not w:
        return fail('订单尚无服务人员')
    return ok(dict(person_json(w), orderId=o['id']))


def get_round_gps(p, h):
    try:
        lat, lon, r = float(p['x']), float(p['y']), float(p.get('r') or 10)
    except (KeyError, ValueError):
        return fail('位置无效')
    return ok([[a['lat'], a['lon'], (company(a.get('comid')) or {}).get('name', '') + ' ' + a['name']]
               for a in agents_near(lat, lon, r)])


def set_orders(p, h):
    try:
        lat, lon = float(p['k']), float(p['l'])
    except (KeyError, ValueError):
        return fail('位置无效')
    if not p.get('b'):
        return fail('电话为空')
    o = new_order(kind='accident', partA=p['b'], carnum=p.get('c'), lat=lat, lon=lon, port=p.get('n'),
                  type=p.get('o') or '事故处理', insurance=p.get('p'), voice=p.get('r'), msg=p.get('msg'))
    return ok(order_json(o))


def cancel_orders(p, h):
    o = S['orders'].get(p.get('d'))
    if not o:
        return fail('订单不存在')
    set_status(o, 3)
    o['reason'] = p.get('j')
    return ok(order_json(o))


def finish_order(p, h):
    o = S['orders'].get(p.get('d'))
    if not o:
        return fail('订单不存在')
    set_status(o, 16)
    return ok(order_json(o))


USER_KEYS = {'v': 'tel', 'c': 'name', 'g': 'gender', 'w': 'lat', 'x': 'lon', 'q': 'carnum', 'm': 'carbrand', 'k': 'licence'}


def save_user(p, h):
    if not p.get('v'):
        return fail('电话为空')
    u = S['users'].setdefault(p['v'], {})
    u.update({USER_KEYS[k]: v for k, v in p.items() if k in USER_KEYS})
    return ok(u)


def upload(p, h, files, entrust=False):
    if not files:
        return {'code': 4000, 'data': '没有文件'}
    fname, data = files[0]
    name = '%d_%s' % (len(S['uploads']) + 1, os.path.basename(fname) or 'file')
    FILES[name] = data
    url = 'http://%s/lsj/upload/%s' % (h, name)
    S['uploads'][name] = {'size': len(data), 'fields': p, 'url': url}
    if entrust:
        o = S['orders'].get(p.get('f'))
        if not o:
            return {'code': 4000, 'data': '订单不存在'}
        set_status(o, 6)
        o['entrust'] = url
    return {'code': 2000, 'data': url}


API = {'ProductOrder/getProductList': get_product_list, 'Company/getRoundCmp': get_round_cmp,
       'CompanyProduct/getCompanyProductInfo': get_company_products,
       'AndroidLoad/getCompanyProductMessage': get_company_workers,
       'ProductOrder/getProductOrderGrade': get_order_grades, 'ProductOrder/setProcductOrder': set_product_order,
       'ProductOrder/cancleProcductOrder': cancel_product_order,
       'ProductOrder/setGradeForProductOrder': grade_product_order, 'Grade/addGradeMsg': add_grade,
       'Operation/getSureUser': get_sure_user, 'AndroidLoad/getProductorOrderIdInfo': get_order_operator,
       'Redis/getRoundGps': get_round_gps, 'Orderlist/setOrders': set_orders, 'Orderlist/cancleOrders': cancel_orders,
       'User/saveUsrerInfo': save_user, '': finish_order}


# ---- control requests: play the other parties ----

def c_accept(p):
    o, agent = S['orders'][p['orderid']], p.get('agent')
    if not agent and 'lat' in o:
        agent = min((a for a in S['people'] if 'lat' in a), key=lambda a: km(o['lat'], o['lon'], a['lat'], a['lon']))['tel']
    set_status(o, 2, agent)
    return o


def c_move(p):
    a = person(p['tel'])
    a.update(lat=float(p['lat']), lon=float(p['lon']))
    return a


def c_order(p):
    o = S['orders'][p['orderid']]
    set_status(o, p['status'], p.get('operator'))
    return o


def c_message(p):
    kind = p.get('kind', 'chat')
    url = None
    if kind == 'notice':
        nid = str(len(S['notices']) + 1)
        S['notices'][nid] = {'title': p.get('title', ''), 'text': [p.get('text', '')]}
        url = '/lsj/notice/%s.html' % nid
    frm = p.get('from', 'notice' if kind == 'notice' else 'system')
    name = p.get('name') or (person(frm) or company(frm) or {}).get('name', '系统消息')
    return queue(kind, p['to'], id=frm, name=name, title=p.get('title'),
                 msg=p.get('text', ''), url=url)


def c_seed(p):  # an order a run put into the app's database itself: orderid, partA, type, status, comid, partB
    o = dict(p, status=int(p.get('status', 1)), addtime=now_ms(), updatetime=now_ms())
    o['id'] = o.pop('orderid')
    S['orders'][o['id']] = o
    return o


def c_fail(p):  # the backend refuses the next call of api (answers 4000)
    S['fail'] = p['api']
    return p['api']


def c_company(p):  # a company's star changes (used when it has no evaluations)
    c = company(p['id'])
    c['star'] = float(p['star'])
    return c


def c_lose(p):  # the next UDP datagram of code is lost on the way (neither handled nor answered)
    S['lose'] = int(p['code'])
    return p['code']


def c_empty(p):  # the backend answers the next call of api with success and a null payload
    S['empty'] = p['api']
    return p['api']


def c_version(p):
    S['version'].update({k: p[k] for k in ('version', 'url', 'description', 'updateflag') if k in p})
    return S['version']


CONTROL = {'accept': c_accept, 'move': c_move, 'order': c_order, 'message': c_message, 'version': c_version, 'fail': c_fail, 'empty': c_empty, 'lose': c_lose, 'seed': c_seed,
           'company': c_company,
           'reset': lambda p: reset() or 'reset'}


# ---- pages ----

def html(title, lines):
    body = ''.join('<p>%s</p>' % l for l in lines)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h3>%s</h3>%s'
            '<p><a href="javascript:interface.closeActivity()">返回</a></p></body></html>' % (title, title, body)).encode()


def version_xml():
    v = S['version']
    return ('<?xml version="1.0" encoding="utf-8"?>\n<updateinfo><version>%s</version><url>%s</url>'
            '<description>%s</description><updateflag>%s</updateflag><host>%s</host><port>%d</port></updateinfo>\n'
            % (v['version'], v['url'], v['description'], v['updateflag'], ARGS.addr, ARGS.udp_port)).encode()


def png(name):
    h = zlib.crc32(name.encode())
    raw = b''.join(b'\0' + bytes([h & 255, h >> 8 & 255, h >> 16 & 255]) * 32 for _ in range(32))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 32, 32, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def logos():
    return ({t['logo'] for t in S['ordertypes']} | {c['logo'] for c in S['companies']}
            | {p['photo'] for p in S['people'] if p.get('photo')})


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def send(self, code, body, ctype='application/json; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            data = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                data += self.rfile.read(n); self.rfile.readline()
                if n == 0:
                    return data
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def params(self):
        url, ctype = urlsplit(self.path), self.headers.get('Content-Type', '')
        p, files = dict(parse_qsl(url.query, keep_blank_values=True)), []
        data = self.body() if self.command == 'POST' else b''
        if ctype.startswith('multipart/'):
            msg = BytesParser(policy=HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + data)
            for part in msg.iter_parts():
                if part.get_filename() is not None:
                    files.append((part.get_filename(), part.get_payload(decode=True) or b''))
                else:
                    p[part.get_param('name', header='content-disposition')] = part.get_payload(decode=True).decode('utf-8', 'replace')
        elif ctype.startswith('application/json') and data:
            p.update({k: str(v) for k, v in json.loads(data).items()})
        elif data:
            p.update(parse_qsl(data.decode('utf-8'), keep_blank_values=True))
        return url.path, p, files

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        path, p, files = self.params()
        host = self.headers.get('Host', ARGS.addr)
        name = path.rsplit('/', 1)[-1]
        with lock:
            if path == '/stub/state':
                return self.send(200, json.dumps(S, ensure_ascii=False).encode())
            if path.startswith('/stub/'):
                try:
                    res = CONTROL[path[6:].strip('/')](p)
                except (KeyError, ValueError, TypeError) as e:
                    return self.send(400, json.dumps({'error': repr(e)}).encode())
                return self.send(200, json.dumps(res, ensure_ascii=False).encode())
            if '/index.php' in path:
                api = path.split('/index.php', 1)[1].strip('/')
                S['log'] = (S['log'] + [{'api': api, 'params': p, 'files': [f for f, _ in files]}])[-200:]
                uploading = api in ('Upload/fileUpload', 'Entrust/UploadImg')
                if S.get('fail') == api and S.pop('fail'):
                    res = {'code': 4000, 'data': '拒绝'} if uploading else fail('拒绝')
                elif S.get('empty') == api and S.pop('empty'):
                    res = ok(None)
                elif uploading:
                    res = upload(p, host, files, api.startswith('Entrust'))
                elif api in API:
                    res = API[api](p, host)
                else:
                    return self.send(404, b'[4000,"no such action"]')
                return self.send(200, json.dumps(res).encode())
            if path.endswith('/version_lsj.xml'):
                return self.send(200, version_xml(), 'text/xml; charset=utf-8')
            if path.endswith('.apk') and '/version/' in path:
                return self.send(200, ('apk ' + S['version']['version']).encode(), 'application/vnd.android.package-archive')
            if '/typelogo/' in path and name in logos():
                return self.send(200, png(name), 'image/png')
            if '/upload/' in path and name in FILES:
                return self.send(200, FILES[name], 'application/octet-stream')
            if '/notice/' in path and name[:-5] in S['notices']:
                n = S['notices'][name[:-5]]
                return self.send(200, html(n['title'], n['text']), 'text/html; charset=utf-8')
            if name == 'legal_provisions_01.html':
                return self.send(200, html(S['legal']['title'], S['legal']['text']), 'text/html; charset=utf-8')
        self.send(404, b'not found', 'text/plain')


# ---- UDP ----

def udp_heartbeat(req):
    out, uid, ts = {'code': 620}, str(req.get('id')), int(req.get('ts') or 0)
    orders = {k: S['orders'][k]['status'] for k in (req.get('orderList') or {}) if k in S['orders']}
    if orders:
        out['orderList'] = orders
    picked, kinds = [], set()
    for m in sorted((m for m in S['messages'] if m['to'] == uid and m['ts'] > ts), key=lambda m: m['ts']):
        if m['kind'] in kinds:
            break
        kinds.add(m['kind']); picked.append(m)
    while True:  # the app reads one datagram of at most 1024 bytes
        r = dict(out)
        for m in picked:
            obj = clean({k: v for k, v in m.items() if k not in ('kind', 'to')})
            key = {'chat': 'msgList', 'system': 'sysmsg', 'notice': 'msg'}[m['kind']]
            r[key] = json.dumps(obj, ensure_ascii=False) if key == 'msg' else obj
        if len(encode(r)) <= 1024 or not picked:
            return r
        picked.pop()


def udp_location(req):
    o = S['orders'].get(str(req.get('orderid')))
    lat, lon = float(req.get('lat') or 0), float(req.get('lon') or 0)
    if o:
        o.update(user_lat=lat, user_lon=lon)
        agent = person(o.get('partB'))
        if req['code'] == 602 and agent and 'lat' in agent:
            o['reports'] = o.get('reports', 0) + 1
            if o['reports'] % 2 == 0:  # 908 (status) and 902 (agent position) in turn, 908 first
                if o['status'] == 2 and km(lat, lon, agent['lat'], agent['lon']) < 1:
                    set_status(o, 5)  # the agent is on the scene, as the live page judges it
                return {'code': 902, 'lat': agent['lat'], 'lon': agent['lon']}
        lat, lon = o['lat'] if 'lat' in o else lat, o['lon'] if 'lon' in o else lon
    r = {'code': 908, 'count': len(agents_near(lat, lon)), 'status': o['status'] if o else 0}
    if o and o['status'] == 2:
        r['cmp_id'] = o['partB']
    return r


def udp_chat(req):
    to, text = req.get('id2'), req.get('msg')
    if not to or not text:
        return {'code': 621, 'status': 0, 'msgid': req.get('msgid')}
    m = queue('chat', to, id=str(req.get('id')), name=req.get('name'), msg=text)
    return {'code': 621, 'status': 1, 'msgid': req.get('msgid'), 'ts': m['ts']}


def encode(obj):
    # UDPThread decodes gb2312; characters outside it go as JSON \u escapes.
    return json.dumps(obj, ensure_ascii=False).encode('gb2312', 'backslashreplace')


def decode(data):
    try:
        return json.loads(data.decode('utf-8'))
    except UnicodeDecodeError:
        return json.loads(data.decode('gb2312', 'replace'))


def udp_loop(sock):
    handlers = {620: udp_heartbeat, 601: udp_location, 602: udp_location, 621: udp_chat}
    while True:
        data, addr = sock.recvfrom(65535)
        try:
            req = decode(data)
            with lock:
                if isinstance(req, dict) and req.get('code') == S.get('lose') and S.pop('lose'):
                    continue
                S['udp'] = (S['udp'] + [req])[-200:]
                res = handlers[req['code']](req) if isinstance(req, dict) and req.get('code') in handlers else None
            if res is not None:
                sock.sendto(encode(res), addr)
        except (ValueError, TypeError, KeyError) as e:
            print('bad udp datagram', data[:100], e, flush=True)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description='backend stand-in')
    ap.add_argument('--addr', default='127.0.0.1')
    ap.add_argument('--http-port', type=int, default=80)
    ap.add_argument('--udp-port', type=int, default=8088)
    ARGS = ap.parse_args()
    reset()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((ARGS.addr, ARGS.udp_port))
    ThreadingHTTPServer.request_queue_size = 64
    httpd = ThreadingHTTPServer((ARGS.addr, ARGS.http_port), Handler)
    httpd.daemon_threads = True
    threading.Thread(target=udp_loop, args=(sock,), daemon=True).start()
    print('stub ready on http://%s:%d udp %s:%d' % (ARGS.addr, ARGS.http_port, ARGS.addr, ARGS.udp_port), flush=True)
    httpd.serve_forever()


if __name__ == '__main__':
    main()
