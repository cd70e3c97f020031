#!/usr/bin/env python3
# Stand-in for the remote servers the app calls (content API, images, PDF, GPX, dynamic menus, region
# blacklist, icons, map tiles, RSS feed, media, community, routing, geocoding): one small HTTP server on
# 127.0.0.1 that computes every answer from data.json beside it. Python 3 standard library only; for HTTPS on port
# 443 it makes a self-signed certificate at its start with openssl, and keytool puts it in the truststore the JVM reads.
# Usage: server.py [port]  (or STUB_SERVER_PORT; default 80)   |   server.py --write-cache <ApiCache dir>
import base64, collections, datetime as dt, json, math, os, re, ssl, struct, subprocess, sys, textwrap, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    D = json.load(f)
LOCK = threading.RLock()
OBJ = {o['id']: o for o in D['objects']}
CAT = {c['id']: c for c in D['categories']}
REG = {r['id']: r for r in D['regions']}
USERS = {u['id']: u for u in D['users']}
COMMENTS = list(D['comments'])
SESSIONS = {}
BASKETS = {}  # user id -> {basket id: basket}, the lists each user keeps, in memory only
PHOTOS = {}  # image id -> JPEG of a photo sent with a condition, in memory only
TRACED = collections.Counter()  # (project, aspect) -> events received
TREES = ['tour', 'poi', 'hut', 'offer', 'skiresort', 'condition', 'toptip']
PLURAL = {'tours': 'tour', 'pois': 'poi', 'offers': 'offer', 'conditions': 'condition', 'skiresorts': 'skiresort'}
API_HOST = r'www\.tour-portal\.example|www\.vendor\.example|localhost|127\.0\.0\.1'
MONTH_MEAN = [-2, 0, 4, 8, 13, 16, 18, 18, 14, 9, 3, -1]

class NotFound(Exception): pass

def need(value):
    if value is None:
        raise NotFound()
    return value

# ---------------------------------------------------------------- small helpers
def loc(v, lang): return (v.get(lang) or v.get('de')) if isinstance(v, dict) else v

def now(): return dt.datetime.now().replace(microsecond=0)

def iso(t): return t.strftime('%Y-%m-%dT%H:%M:%S')

def parse_time(s):
    utc = s.endswith('Z')
    t = dt.datetime.strptime(s.rstrip('Z')[:19], '%Y-%m-%dT%H:%M:%S')
    return t.replace(tzinfo=dt.timezone.utc).astimezone().replace(tzinfo=None) if utc else t

def today(hour=0): return now().replace(hour=hour, minute=0, second=0)

def dist(a, b):  # (lon, lat, ...) -> metres
    la1, la2, dla, dlo = map(math.radians, (a[1], b[1], b[1] - a[1], b[0] - a[0]))
    h = math.sin(dla / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin(dlo / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))

def in_bbox(p, bbox):
    x0, y0, x1, y1 = map(float, bbox.split(','))
    return x0 <= p[0] <= x1 and y0 <= p[1] <= y1

def points(o): return o['geometry'] if o['type'] == 'tour' else [o['pos']]

def near(o, p, radius): return min(dist(q, p) for q in points(o)) <= radius

def mini(o):  # the plain TourOrPoi form of related objects
    p = points(o)[0]
    return {'id': o['id'], 'title': o['title'], 'type': o['type'], 'categoryid': o['cat'], 'imageid': (o.get('img') or [None])[0],
            'latitude': p[1], 'longitude': p[0], 'length': stats(o)['length'] if o['type'] == 'tour' else 0}

def user_name(u): return '%s %s' % (u['firstname'], u['lastname']) if u else None

# ---------------------------------------------------------------- categories, regions, objects
def root_cat(cid):
    c = CAT[cid]
    return root_cat(c['parent']) if c.get('parent') else c

def cat_trees(cid): return root_cat(cid)['tree'].split()

def subtree(cid): return {i for i in CAT if cid in ancestors(i)}

def ancestors(cid):
    while cid:
        yield cid
        cid = CAT[cid].get('parent')

def cat_attr(cid, key): return next((CAT[a][key] for a in ancestors(cid) if key in CAT[a]), None)

def icon_url(name): return 'http://res.icons.example/icons/markers/%s/%s.geocontent.png' % (name, name)

def cat_node(c, lang, deep=True):
    n = {'id': c['id'], 'name': loc(c['name'], lang), 'tag': c['tag'], 'iconMapUrl': icon_url(c['icon'])}
    if c.get('overlays'):
        n['mapOverlays'] = c['overlays']
    kids = [k for k in D['categories'] if k.get('parent') == c['id']]
    if deep and kids:
        n['category'] = [cat_node(k, lang) for k in kids]
    return n

def cat_tree(tree, lang, cache=False):
    if tree == 'toptip':
        tags = [{'id': t['id'], 'name': loc(t['name'], lang)} for t in D['toptips']]
        if cache:  # the bundled cache is read as a plain CatTree
            return {'category': [dict(t, tag=t['id']) for t in tags]}
        return {'tag': [dict(t, data=[{'id': i} for i in tt['ids'] if i in OBJ]) for t, tt in zip(tags, D['toptips'])]}
    return {'category': [cat_node(c, lang) for c in D['categories'] if not c.get('parent') and tree in c['tree'].split()]}

def region_kids(rid): return [r for r in D['regions'] if r.get('parent') == rid]

def region_node(r):
    return {'id': r['id'], 'name': r['name'], 'bbox': r['bbox'], 'protectedArea': bool(r.get('protected')),
            'region': [region_node(k) for k in region_kids(r['id'])]}

def regions_of(o):
    leaves = [r for r in D['regions'] if not region_kids(r['id'])]
    return [r for r in leaves if any(in_bbox(p, r['bbox']) for p in points(o))]

def region_path(r): return (region_path(REG[r['parent']]) if r.get('parent') in REG else []) + [r]

def region_and_below(rid):
    ids = [rid]
    for k in region_kids(rid):
        ids += region_and_below(k['id'])
    return ids

def stats(o):
    g = o['geometry']
    length = asc = desc = 0.0
    for a, b in zip(g, g[1:]):
        length += dist(a, b)
        asc += max(b[2] - a[2], 0)
        desc += max(a[2] - b[2], 0)
    kmh = o.get('kmh', 4)
    hours = length / 1000 / kmh + asc / (300 if kmh < 8 else 900)
    alts = [p[2] for p in g]
    return {'length': round(length), 'time': round(hours * 60), 'ascent': round(asc), 'descent': round(desc),
            'minAltitude': min(alts), 'maxAltitude': max(alts)}

def modified(o): return inspected(o) if o['type'] == 'condition' else parse_time(o.get('modified', '2024-01-01T00:00:00'))

def inspected(o):
    return parse_time(o['inspected']) if 'inspected' in o else today(9) - dt.timedelta(days=o.get('inspectedDaysAgo', 0))

def comments_of(oid): return [c for c in COMMENTS if c['object'] == oid]

def comment_json(c):
    u = USERS.get(c['user'])
    return {'id': c['id'], 'title': c['text'][:40], 'type': 'comment', 'assessment': c['rating'], 'description': c['text'], 'relatedData': c['object'],
            'meta': {'author': user_name(u), 'date': {'created': c['date']}},
            'images': {'image': [{'id': i, 'title': D['images'][i][0], 'description': D['images'][i][0], 'author': user_name(u), 'gallery': True}
                                 for i in c.get('img', [])]}}

def weather(p, alt, day=None):
    day = day or dt.date.today()
    seed = int(abs(p[1]) * 100) * 31 + int(abs(p[0]) * 100) * 17 + day.toordinal() * 7
    t = MONTH_MEAN[day.month - 1] - 0.0065 * (alt - 700) + (seed % 7 - 3)
    kind = seed % 5
    if kind >= 3:
        kind = 4 if t < 2 else 3
    return kind, round(t - 4), round(t + 4)

def skiresort(o):
    s = dict(o['skiresort'])
    lifts, tracks = s.get('lifts', []), s.get('tracks', [])
    g = {'liftsTotal': len(lifts), 'liftsOpen': sum(1 for l in lifts if l.get('opened')),
         'lengthTotal': sum(t['length'] for t in tracks), 'lengthOpen': sum(t['length'] for t in tracks if t.get('opened')),
         'countLiftsDrag': sum(1 for l in lifts if l.get('category', {}).get('name') == 'Schlepplift')}
    for col in ('blue', 'red', 'black'):
        g[col + 'SlopesTotal'] = sum(t['length'] for t in tracks if t['difficulty'] == col)
        g[col + 'SlopesOpen'] = sum(t['length'] for t in tracks if t['difficulty'] == col and t.get('opened'))
    p = o['pos']
    top, base = weather(p, s.get('altitudeTop', p[2])), weather(p, s.get('altitudeBase', p[2]))
    s.update(general=g, opened=g['liftsOpen'] > 0, transmissionTime=iso(today(7)),
             weather={'todayTopType': D['weather']['skiTypes'][top[0]], 'todayBaseType': D['weather']['skiTypes'][base[0]],
                      'todayTopTemperature': top[2], 'todayBaseTemperature': base[2]})
    return s

SPECIAL = {'id', 'type', 'cat', 'title', 'img', 'profile', 'top', 'rating', 'modified', 'created', 'geometry', 'pos', 'kmh',
           'inspectedDaysAgo', 'inspected', 'user', 'source', 'skiresort', 'mountainHut'}
HEAVY = {'directions', 'tip', 'equipment', 'safetyGuidelines', 'gettingThere', 'parking', 'publicTransit', 'additionalInformation',
         'properties', 'difficulties', 'media', 'booking', 'services', 'terms', 'season', 'exposition', 'riskPotential'}

def ooi(o, lang, display):
    t, cid = o['type'], o['cat']
    c = CAT[cid]
    r = {'id': o['id'], 'frontendtype': t, 'title': o['title'],
         'category': dict(cat_node(c, lang, False), mapOverlays=cat_attr(cid, 'overlays') or []),
         'labels': {'top': bool(o.get('top'))}}
    if o.get('img'):
        r['primaryImage'] = {'id': o['img'][0]}
    src_id = o.get('source', '1')
    src, u = D['sources'][src_id], USERS.get(o.get('user'))
    mod = modified(o)
    r['meta'] = {'author': user_name(u) or src['name'], 'authorFull': {'id': u['id'] if u else 0, 'name': user_name(u) or src['name'],
                 'profileImageId': u.get('image') if u else None},
                 'date': {'created': o.get('created', iso(mod)), 'lastModified': iso(mod)}, 'workflowState': 'published',
                 'source': {'id': src_id, 'name': src['name'], 'url': src['url'], 'favicon': {'id': src['favicon']},
                            'logo': {'id': src['logo'], 'isLogo': True}}}
    regs = {g['id']: g for leaf in regions_of(o) for g in region_path(leaf)}.values()  # its regions and those around them
    r['regions'] = {'region': [{'id': g['id'], 'name': g['name'], 'protectedArea': bool(g.get('protected'))} for g in regs]}
    cs = comments_of(o['id'])
    rating = {'communityRating': round(sum(x['rating'] for x in cs) / len(cs), 1) if cs else 0, 'communityRatingCount': str(len(cs))}
    if t == 'tour':
        s = stats(o)
        rating.update(zip(('difficulty', 'condition', 'technique', 'landscape', 'qualityOfExperience'), o.get('rating', [0] * 5)))
        g = o['geometry']
        r.update(startingPoint={'lat': g[0][1], 'lon': g[0][0]}, length=s['length'], time={'min': s['time']},
                 elevation={k: s[k] for k in ('ascent', 'descent', 'minAltitude', 'maxAltitude')},
                 geometry=' '.join('%s,%s,%s' % tuple(p) for p in g), lineOptions={'strokeColor': cat_attr(cid, 'color')})
        if o.get('profile'):
            r['elevationProfile'] = {'id': o['profile']}
        if cat_attr(cid, 'avalanche'):
            ava = [a['id'] for a in D['avalanche'] if any(in_bbox(p, a['bbox']) for p in g)]
            if ava:
                r['avalancheRegions'] = ','.join(ava)
        r['pois'] = {'poiIds': [p['id'] for p in D['objects'] if p['type'] == 'poi' and near(o, p['pos'], 300)]}
    else:
        r.update(geometry='%s,%s' % tuple(o['pos'][:2]), altitude=o['pos'][2])
    r['rating'] = rating
    if t == 'condition':
        r['dayOfInspection'] = iso(inspected(o))
    if 'skiresort' in o:
        r['skiresort'] = skiresort(o)
    if 'mountainHut' in o:
        hut, p = dict(o['mountainHut']), o['pos']
        tours = [x for x in D['objects'] if x['type'] == 'tour' and near(x, p, 500)]
        access = [x for x in tours if dist(x['geometry'][-1], p) < 500 or dist(max(x['geometry'], key=lambda q: q[2]), p) < 500]
        hut.update(accessTours=[mini(x) for x in access], transitTours=[mini(x) for x in tours if x not in access])
        r['mountainHut'] = hut
    r.update((k, v) for k, v in o.items() if k not in SPECIAL and (display != 'list' or k not in HEAVY))
    if display != 'list':
        r['images'] = {'image': [{'id': i, 'title': D['images'][i][0], 'description': D['images'][i][0], 'author': user_name(u) or src['name'],
                                  'gallery': True} for i in o.get('img', []) if i in D['images']]}
        r['comments'] = {'comments': [comment_json(x) for x in cs]}
        if t != 'condition':
            conds = [x for x in D['objects'] if x['type'] == 'condition' and any(near(x, p, 3000) for p in points(o))]
            r['currentConditions'] = {'conditions': [dict(mini(x), dayOfInspection=iso(inspected(x))) for x in conds]}
        if t in ('condition', 'offer'):
            rel = sorted((x for x in D['objects'] if x['type'] in ('tour', 'poi') and near(x, o['pos'], 2000)),
                         key=lambda x: min(dist(q, o['pos']) for q in points(x)))
            r['relatedOOI'] = [x['id'] for x in rel[:5]]
        if t == 'poi':
            r['tourRecommendations'] = [mini(x) for x in D['objects'] if x['type'] == 'tour' and near(x, o['pos'], 1000)]
    return r

def objects_of(cid, otype):
    cats = set(CAT) if cid == '0' else set().union(*(subtree(c) for c in cid.split(',') if need(CAT.get(c))))
    return [o for o in D['objects'] if o['type'] == otype and o['cat'] in cats]

def search(q, category, lang):
    words = q.lower().split()
    if category is None:
        pool = D['objects']
    elif category in TREES:
        pool = [o for o in D['objects'] if category in cat_trees(o['cat']) and (category != 'poi' or o['type'] == 'poi')]
    elif category in CAT:
        pool = [o for o in D['objects'] if o['cat'] in subtree(category)]
    else:
        tag = next((t for t in D['toptips'] if t['id'] == category), None)
        pool = [OBJ[i] for i in tag['ids'] if i in OBJ] if tag else []

    def text(o):
        return ' '.join([o['title'], o.get('shortText', ''), loc(CAT[o['cat']]['name'], lang)] + [g['name'] for g in regions_of(o)]).lower()
    hits = [o for o in pool if all(w in text(o) for w in words)]
    hits.sort(key=lambda o: (not any(w in o['title'].lower() for w in words), o['title']))
    return {'result': [{'id': o['id']} for o in hits]}

def terrain(p):  # inverse-distance weighting of the altitudes known within 5 km
    samples = [q for o in D['objects'] for q in points(o)]
    near_ = [(1 / (dist(p, q) + 50) ** 2, q[2]) for q in samples if dist(p, q) < 5000]
    return round(sum(w * a for w, a in near_) / sum(w for w, a in near_)) if near_ else D['terrain']['base']

def bearing(a, b):
    la1, la2, dlo = math.radians(a[1]), math.radians(b[1]), math.radians(b[0] - a[0])
    y = math.sin(dlo) * math.cos(la2)
    return math.degrees(math.atan2(y, math.cos(la1) * math.sin(la2) - math.sin(la1) * math.cos(la2) * math.cos(dlo)))

def route(start, target, speed, costf, crossings):
    a, b = (start[1], start[0]), (target[1], target[0])
    corners = [] if costf == 1 or dist(a, b) < 50 else [(b[0], a[1])] if costf == 2 else [(a[0], b[1])]
    legs, pts = [a] + corners + [b], []
    for p, q in zip(legs, legs[1:]):
        n = max(1, int(dist(p, q) / 100))
        pts += [(p[0] + (q[0] - p[0]) * i / n, p[1] + (q[1] - p[1]) * i / n) for i in range(n)]
    pts = [(x, y, terrain((x, y))) for x, y in pts + [b]]
    total = sum(dist(p, q) for p, q in zip(pts, pts[1:]))
    asc = sum(max(q[2] - p[2], 0) for p, q in zip(pts, pts[1:]))
    desc = sum(max(p[2] - q[2], 0) for p, q in zip(pts, pts[1:]))
    res = {'geometry': ' '.join('%.6f,%.6f,%d' % p for p in pts), 'distance': round(total), 'time': round(total / 1000 / max(speed, 1) * 60 + asc / 10),
           'ascent': asc, 'descent': desc, 'minAltitude': min(p[2] for p in pts), 'maxAltitude': max(p[2] for p in pts)}
    if crossings:
        cr = []
        for prev, c, nxt in zip(legs, legs[1:], legs[2:]):
            turn = (bearing(c, nxt) - bearing(prev, c) + 540) % 360 - 180
            side = 'right' if turn > 0 else 'left'
            word = 'straight' if abs(turn) < 20 else ('half_' if abs(turn) < 60 else '' if abs(turn) < 120 else 'full_') + side
            cr.append({'lat': c[1], 'lng': c[0], 'direction': word, 'distance': round(dist(prev, c))})
        res['crossings'] = cr + [{'lat': b[1], 'lng': b[0], 'direction': 'target', 'distance': round(total)}]
    return {'status': 'ok', 'route': res}

def place_json(name, p, zipcode=None):
    town = min(D['places'], key=lambda x: dist((x['lon'], x['lat']), p))
    return {'name': name, 'zipcode': zipcode or town['zipcode'], 'town': town['name'], 'country': 'Deutschland', 'countryCode': 'DE',
            'lat': p[1], 'lon': p[0]}

# ---------------------------------------------------------------- PNG drawing
def rgba(hexcolor): return bytes([int(hexcolor[i:i + 2], 16) for i in (1, 3, 5)] + [255])

def mix(c, other, f): return bytes([round(a * (1 - f) + b * f) for a, b in zip(c[:3], other[:3])] + [c[3]])

WHITE, BLACK, CLEAR = rgba('#ffffff'), rgba('#000000'), bytes(4)

class Canvas:
    def __init__(self, w, h, bg=WHITE):
        self.w, self.h, self.px = w, h, bytearray(bg * (w * h))

    def span(self, y, x0, x1, c):
        x0, x1 = max(0, int(x0)), min(self.w, int(x1))
        if 0 <= y < self.h and x1 > x0:
            i = (y * self.w + x0) * 4
            self.px[i:i + (x1 - x0) * 4] = c * (x1 - x0)

    def rect(self, x0, y0, x1, y1, c):
        for y in range(max(0, int(y0)), min(self.h, int(y1))):
            self.span(y, x0, x1, c)

    def poly(self, pts, c):
        ys = [p[1] for p in pts]
        for y in range(max(0, int(min(ys))), min(self.h, int(max(ys)) + 1)):
            yc, xs = y + 0.5, []
            for (x1, y1), (x2, y2) in zip(pts, pts[1:] + pts[:1]):
                if (y1 <= yc < y2) or (y2 <= yc < y1):
                    xs.append(x1 + (yc - y1) * (x2 - x1) / (y2 - y1))
            xs.sort()
            for a, b in zip(xs[::2], xs[1::2]):
                self.span(y, round(a), round(b), c)

    def disc(self, cx, cy, r, c):
        for y in range(max(0, int(cy - r)), min(self.h, int(cy + r) + 1)):
            dx = math.sqrt(max(r * r - (y + 0.5 - cy) ** 2, 0))
            self.span(y, round(cx - dx), round(cx + dx), c)

    def line(self, pts, c, width=2):
        half = width / 2
        for (x1, y1), (x2, y2) in zip(pts, pts[1:]):
            if max(x1, x2) < -width or min(x1, x2) > self.w + width or max(y1, y2) < -width or min(y1, y2) > self.h + width:
                continue
            n = int(max(abs(x2 - x1), abs(y2 - y1))) + 1
            for i in range(n + 1):
                x, y = x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n
                self.rect(round(x - half), round(y - half), round(x + half), round(y + half), c)

    def png(self):
        row = self.w * 4
        raw = b''.join(b'\0' + bytes(self.px[y * row:(y + 1) * row]) for y in range(self.h))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0)) + \
            chunk(b'IDAT', zlib.compress(raw, 6)) + chunk(b'IEND', b'')

def draw_picture(cv, color, shape):
    w, h = cv.w, cv.h
    main = rgba(color)
    cv.rect(0, 0, w, h, mix(main, WHITE, 0.65))
    if shape in ('mountain', 'lake'):
        cv.poly([(0, h), (0.3 * w, 0.3 * h), (0.5 * w, 0.55 * h), (0.72 * w, 0.18 * h), (w, h)], main)
        cv.poly([(0.72 * w, 0.18 * h), (0.66 * w, 0.3 * h), (0.78 * w, 0.3 * h)], WHITE)
        cv.poly([(0.3 * w, 0.3 * h), (0.25 * w, 0.38 * h), (0.35 * w, 0.38 * h)], WHITE)
        if shape == 'lake':
            cv.rect(0, 0.72 * h, w, h, mix(main, BLACK, 0.3))
    elif shape == 'hut':
        cv.rect(0, 0.75 * h, w, h, rgba('#5f8f3f'))
        cv.rect(0.35 * w, 0.5 * h, 0.65 * w, 0.8 * h, mix(main, BLACK, 0.35))
        cv.poly([(0.3 * w, 0.52 * h), (0.5 * w, 0.3 * h), (0.7 * w, 0.52 * h)], rgba('#7b2d10'))
    elif shape == 'sun':
        cv.rect(0, 0.7 * h, w, h, WHITE)
        cv.disc(0.7 * w, 0.3 * h, 0.15 * min(w, h), rgba('#f6c700'))
    elif shape == 'portrait':
        cv.disc(0.5 * w, 0.38 * h, 0.18 * min(w, h), main)
        cv.disc(0.5 * w, h, 0.38 * min(w, h), main)
    else:  # logo
        cv.rect(0, 0, w, h, main)
        cv.poly([(0.2 * w, 0.75 * h), (0.5 * w, 0.25 * h), (0.8 * w, 0.75 * h)], WHITE)

def image_png(iid, w, h, mode):
    tour = next((o for o in D['objects'] if o.get('profile') == iid), None)
    if tour is None and iid not in D['images']:
        raise NotFound(iid)
    aspect = 1 / 3 if tour else 0.75
    w = min(max(w, 1), 2048) if w else 400
    if not h:
        h = round(w * aspect)
    elif mode == 'fit':
        w, h = (w, round(w * aspect)) if w * aspect <= h else (round(h / aspect), h)
    h = min(max(h, 1), 2048)
    cv = Canvas(w, h)
    if tour:
        draw_profile(cv, tour)
    else:
        draw_picture(cv, *D['images'][iid][1:])
    return cv.png()

def draw_profile(cv, o):
    g, w, h = o['geometry'], cv.w, cv.h
    xs = [0.0]
    for a, b in zip(g, g[1:]):
        xs.append(xs[-1] + dist(a, b))
    lo, hi = min(p[2] for p in g) - 50, max(p[2] for p in g) + 50
    mx, my = 0.05 * w, 0.08 * h
    pts = [(mx + x / xs[-1] * (w - 2 * mx), h - my - (p[2] - lo) / (hi - lo) * (h - 2 * my)) for x, p in zip(xs, g)]
    for i in range(5):
        cv.rect(mx, my + i * (h - 2 * my) / 4, w - mx, my + i * (h - 2 * my) / 4 + 1, rgba('#dddddd'))
    color = rgba(cat_attr(o['cat'], 'color') or '#d0312d')
    cv.poly(pts + [(w - mx, h - my), (mx, h - my)], mix(color, WHITE, 0.7))
    cv.line(pts, color, max(2, w // 200))

def weather_icon(kind):
    cv = Canvas(64, 64, CLEAR)
    shape = D['weather']['types'][kind][1]
    if shape in ('sun', 'sunCloud'):
        cv.disc(24 if shape == 'sunCloud' else 32, 24 if shape == 'sunCloud' else 32, 16, rgba('#f6c700'))
    if shape != 'sun':
        for x, y, r in ((26, 38, 12), (40, 34, 14), (50, 42, 9)):
            cv.disc(x, y, r, rgba('#9aa5b1'))
        cv.rect(14, 42, 56, 51, rgba('#9aa5b1'))
    if shape in ('rain', 'snow'):
        for x in (22, 34, 46):
            (cv.disc(x, 58, 3, WHITE) if shape == 'snow' else cv.rect(x, 54, x + 2, 62, rgba('#1e63b5')))
    return 'data:image/png;base64,' + base64.b64encode(cv.png()).decode()

def icon_png(name, size=64):
    cats = [c for c in D['categories'] if c['icon'] == {'currentCondition': 'condition'}.get(name, name)]
    if not cats:
        raise NotFound(name)
    cv = Canvas(size, size, CLEAR)
    cv.disc(size / 2, size / 2, size / 2 - 1, rgba(cat_attr(cats[0]['id'], 'color') or '#555555'))
    cv.poly([(size * .25, size * .7), (size * .5, size * .28), (size * .75, size * .7)], WHITE)
    return cv.png()

def merc(p, z):
    n = 256 * 2 ** z
    s = math.sin(math.radians(max(min(p[1], 85), -85)))
    return (p[0] + 180) / 360 * n, (0.5 - math.log((1 + s) / (1 - s)) / (4 * math.pi)) * n

def tile_png(layer, z, x, y):
    bg, what = D['tileLayers'][layer]
    cv = Canvas(256, 256, rgba(bg) if bg else CLEAR)
    if bg:
        cv.rect(0, 0, 256, 1, mix(rgba(bg), BLACK, 0.08))
        cv.rect(0, 0, 1, 256, mix(rgba(bg), BLACK, 0.08))

    def px(p):
        u, v = merc(p, z)
        return u - x * 256, v - y * 256
    if what == 'protected':
        for r in D['regions']:
            if r.get('protected'):
                x0, y0, x1, y1 = map(float, r['bbox'].split(','))
                cv.line([px(q) for q in ((x0, y0), (x1, y0), (x1, y1), (x0, y1), (x0, y0))], rgba('#2e7d32'), 3)
    for o in D['objects']:
        tag = root_cat(o['cat'])['tag']
        if o['type'] == 'tour' and (what == '*' or what == tag):
            cv.line([px(q) for q in o['geometry']], rgba(cat_attr(o['cat'], 'color')), 3)
        elif o['type'] != 'tour' and (what == '*' and o['type'] == 'poi' or what == tag or what == o['type']):
            cx, cy = px(o['pos'])
            cv.disc(cx, cy, 5 if what != 'skiresort' else 4 + z, rgba(cat_attr(o['cat'], 'color') or '#555555'))
    return cv.png()

# ---------------------------------------------------------------- PDF, GPX, RSS, HTML, media
def pdf_text(s): return s.encode('cp1252', 'replace').replace(b'\\', b'\\\\').replace(b'(', b'\\(').replace(b')', b'\\)')

def make_pdf(o, layout, blocks, scale, lang):
    pages, ops, y = [], [], [800]

    def text(s, size=10, bold=False, dy=None):
        if y[0] < 60:
            pages.append(b'\n'.join(ops))
            del ops[:]
            y[0] = 800
        ops.append(b'BT /F%d %d Tf 50 %d Td (%s) Tj ET' % (2 if bold else 1, size, y[0], pdf_text(s)))
        y[0] -= dy or size + 5

    def box(h):
        if y[0] - h < 50:
            pages.append(b'\n'.join(ops))
            del ops[:]
            y[0] = 800
        y[0] -= h + 10
        ops.append(b'0.6 G 50 %d 495 %d re S' % (y[0], h))
        return y[0]

    def path(kind, bottom, h, proj):
        xs, ys = [p[0] for p in proj], [p[1] for p in proj]
        sx, sy = 475 / max(max(xs) - min(xs), 1e-9), (h - 20) / max(max(ys) - min(ys), 1e-9)
        if kind == 'map':
            sx = sy = min(sx, sy)
        coords = [(60 + (u - min(xs)) * sx, bottom + 10 + (v - min(ys)) * sy) for u, v in proj]
        return b'0.8 0.2 0.2 RG 2 w ' + b' '.join(b'%.1f %.1f %s' % (u, v, b'l' if i else b'm') for i, (u, v) in enumerate(coords)) + b' S 0 G 1 w'
    text(o['title'], 18, True, 30)
    tour = o['type'] == 'tour'
    for b in blocks:
        if b == 'facts':
            text('Kurzinfos' if lang == 'de' else 'Facts', 12, True)
            if tour:
                s = stats(o)
                text('Strecke %.1f km   Dauer %d:%02d h   Aufstieg %d m   Abstieg %d m   Höchster Punkt %d m'
                     % (s['length'] / 1000, s['time'] // 60, s['time'] % 60, s['ascent'], s['descent'], s['maxAltitude']))
            else:
                text('Höhe %d m   Position %.5f, %.5f' % (o['pos'][2], o['pos'][1], o['pos'][0]))
        elif b in ('description', 'directions') and (o.get('shortText') or o.get('longText') or o.get(b)):
            text('Beschreibung' if b == 'description' else 'Wegbeschreibung', 12, True)
            for line in textwrap.wrap(' '.join([o.get('shortText', ''), o.get('longText', '')]) if b == 'description' else o.get(b), 95):
                text(line)
        elif b == 'map' and tour:
            text('Karte 1:%s' % scale, 12, True)
            bottom = box(300)
            ops.append(path('map', bottom, 300, [(u, -v) for u, v in (merc(p, 16) for p in o['geometry'])]))
        elif b == 'elevation' and tour:
            text('Höhenprofil', 12, True)
            g, xs = o['geometry'], [0.0]
            for a, c in zip(g, g[1:]):
                xs.append(xs[-1] + dist(a, c))
            bottom = box(120)
            ops.append(path('profile', bottom, 120, [(xx, p[2]) for xx, p in zip(xs, g)]))
        elif b == 'images':
            for i in o.get('img', []):
                text('Bild: ' + D['images'][i][0])
    text('%s - %s - %s' % (D['sources']['1']['name'], layout, iso(now())), 8, dy=1)
    pages.append(b'\n'.join(ops))
    objs = [b'<< /Type /Catalog /Pages 2 0 R >>', None, b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>',
            b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>']
    kids = []
    for content in pages:
        kids.append(len(objs) + 1)
        objs.append(b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >>'
                    b' /Contents %d 0 R >>' % (len(objs) + 2))
        objs.append(b'<< /Length %d >>\nstream\n%s\nendstream' % (len(content), content))
    objs[1] = b'<< /Type /Pages /Kids [%s] /Count %d >>' % (b' '.join(b'%d 0 R' % k for k in kids), len(kids))
    out, offsets = bytearray(b'%PDF-1.4\n'), []
    for i, body in enumerate(objs):
        offsets.append(len(out))
        out += b'%d 0 obj\n%s\nendobj\n' % (i + 1, body)
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + b''.join(b'%010d 00000 n \n' % x for x in offsets)
    out += b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)
    return bytes(out)

def make_gpx(o, waypoints):
    def pt(tag, p, name=None):
        inner = '<ele>%s</ele>' % p[2] + ('<name>%s</name>' % escape(name) if name else '')
        return '<%s lat="%s" lon="%s">%s</%s>' % (tag, p[1], p[0], inner, tag)
    wpts = [OBJ[i] for i in ooi(o, 'de', 'full').get('pois', {}).get('poiIds', [])] if o['type'] == 'tour' else [o]
    body = [pt('wpt', w['pos'], w['title']) for w in wpts if waypoints or o['type'] != 'tour']
    if o['type'] == 'tour':
        body.append('<trk><name>%s</name><trkseg>%s</trkseg></trk>' % (escape(o['title']), ''.join(pt('trkpt', p) for p in o['geometry'])))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<gpx version="1.1" creator="%s" xmlns="http://www.topografix.com/GPX/1/1">'
            '<metadata><name>%s</name><time>%sZ</time></metadata>%s</gpx>\n'
            % (escape(D['sources']['1']['name']), escape(o['title']), iso(modified(o).astimezone(dt.timezone.utc)), ''.join(body))).encode('utf-8')

def share_link(o, lang='de'): return 'http://www.tour-portal.example/%s/r/%s/' % (lang, o['id'])

def rss():
    items = sorted((o for o in D['objects'] if o['type'] != 'condition'), key=modified, reverse=True)[:D['news']['count']]
    tz = now().astimezone().strftime('%z')
    out = ['<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>%s</title><link>http://www.tour-portal.example/</link>'
           '<description>Neu im Tourenportal</description>' % escape(D['news']['title'])]
    for o in items:
        m = modified(o)
        date = '%s, %02d %s %d %02d:%02d %s' % ('Mon Tue Wed Thu Fri Sat Sun'.split()[m.weekday()], m.day,
                                               'Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec'.split()[m.month - 1], m.year, m.hour, m.minute, tz)
        img = '<enclosure url="http://img.tour-static.example/img/200/150/fit/%s" type="image/png" length="0"/>' % o['img'][0] if o.get('img') else ''
        out.append('<item><title>%s</title><link>%s</link><pubDate>%s</pubDate><description>%s</description>%s</item>'
                   % (escape(o['title']), share_link(o), date, escape(o.get('shortText', '')), img))
    return (''.join(out) + '</channel></rss>\n').encode('utf-8')

def html_page(title, parts):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
            % (escape(title), escape(title), ''.join(parts))).encode('utf-8')

def object_page(o, lang, booking=False):
    parts = ['<p><img src="http://img.tour-static.example/img/600/0/fit/%s" alt=""></p>' % o['img'][0]] if o.get('img') else []
    parts += ['<p>%s</p>' % escape(o.get(k)) for k in ('shortText', 'longText') if o.get(k)]
    if booking:
        parts.append('<p>%s</p><form><button>%s</button></form>' % (escape(o.get('priceText') or o.get('businessHours') or ''), 'Anfrage senden'))
    return html_page(o['title'], parts)

def media(kind, seconds):  # silent MPEG-1 layer III frames, or an ISO-BMFF file holding only its 'ftyp' box
    if kind == 'mp3':
        return 'audio/mpeg', (b'\xff\xfb\x90\xc0' + bytes(413)) * int(seconds * 44100 / 1152)
    return 'video/mp4', struct.pack('>I4s4sI4s4s', 24, b'ftyp', b'isom', 0, b'isom', b'mp41')

# ---------------------------------------------------------------- community
def user_json(u):
    return {'id': u['id'], 'email': u['email'], 'firstname': u['firstname'], 'lastname': u['lastname'], 'aboutMe': u.get('aboutMe'),
            'imageUrl': 'http://img.tour-static.example/img/200/200/fit/%s' % u['image'] if u.get('image') else None,
            'activities': u.get('activities', []), 'qualifications': u.get('qualifications', []),
            'commentsCount': sum(1 for c in COMMENTS if c['user'] == u['id']),
            'conditionsCount': sum(1 for o in D['objects'] if o['type'] == 'condition' and o.get('user') == u['id']),
            'toursCount': sum(1 for o in D['objects'] if o['type'] == 'tour' and o.get('user') == u['id']), 'newsletter': bool(u.get('newsletter'))}

def community(action, f):
    def err(name):
        return {'status': 'error', 'error': name}
    ok = {'status': 'ok'}
    if action in ('login', 'register', 'confirmation', 'password/request'):
        u = next((x for x in USERS.values() if x['email'].lower() == f.get('email', '').lower()), None)
        if action == 'register':
            if u:
                return err('EMAIL_ALREADY_REGISTERED')
            uid = max(USERS) + 1
            USERS[uid] = {'id': uid, 'email': f['email'], 'password': f.get('password', ''), 'firstname': f.get('firstname', ''),
                          'lastname': f.get('lastname', ''), 'newsletter': f.get('newsletter') == 'true'}
            return ok
        if not u:
            return err('WRONG_EMAIL')
        if action == 'login':
            if u['password'] != f.get('password'):
                return err('WRONG_PASSWORD')
            session = '%08x%04x' % (zlib.crc32(('%s%s' % (u['email'], now())).encode()), u['id'])
            SESSIONS[session] = u['id']
            return dict(ok, session=session, user=user_json(u), passwordReset=bool(u.get('passwordReset')))
        return ok
    u = USERS.get(SESSIONS.get(f.get('session')))
    if not u:
        return err('NOT_LOGGED_IN')
    if action == 'logout':
        SESSIONS.pop(f['session'], None)
    elif action == 'account':
        if f.get('oldPassword') is not None and f['oldPassword'] != u['password'] and not u.get('passwordReset'):
            return err('PASSWORD_CHANGE_FAILED')
        if f.get('password'):
            u['password'] = f['password']
        u.update(newsletter=f.get('newsletter') == 'true', passwordReset=False)
    elif action == 'profile':
        u.update(firstname=f.get('firstname', u['firstname']), lastname=f.get('lastname', u['lastname']), aboutMe=f.get('aboutMe'),
                 activities=f.getall('activity'), qualifications=f.getall('qualification'))
    elif action == 'comment':
        if f.get('relatedObjectId') not in OBJ:
            return err('SENDING_FAILED')
        COMMENTS.append({'id': str(max(int(c['id']) for c in COMMENTS) + 1), 'object': f['relatedObjectId'], 'user': u['id'],
                         'rating': int(f.get('rating') or 0), 'text': f.get('text', ''), 'date': iso(now())})
    elif action == 'condition':
        try:
            p = [float(f['longitude']), float(f['latitude'])]
        except (KeyError, ValueError):
            rel = OBJ.get(f.get('relatedObjectId'))
            p = list(points(rel)[0][:2]) if rel else None
        if not p or not f.get('title'):
            return err('CONDITION_FAILED')
        oid = str(max(int(o['id']) for o in D['objects'] if o['type'] == 'condition') + 1)
        day = re.match(r'(\d{4})-(\d\d)-(\d\d)', f.get('date', ''))
        o = {'id': oid, 'type': 'condition', 'cat': next(c['id'] for c in D['categories'] if 'condition' in c.get('tree', '')),
             'title': f['title'], 'pos': p + [terrain(p)], 'user': u['id'],
             'inspected': iso(dt.datetime.combine(dt.date(*map(int, day.groups())), now().time()) if day else now()),
             'img': []}
        o.update((k, f[n]) for k, n in (('longText', 'description'), ('riskDescription', 'riskDescription'), ('weatherDescription', 'weather')) if n in f)
        for jpeg, title in zip(f.getall('image'), f.getall('imageTitle')):
            iid = str(max(map(int, D['images'])) + 1)
            D['images'][iid], PHOTOS[iid] = [title], base64.b64decode(jpeg)
            o['img'].append(iid)
        D['objects'].append(o)
        OBJ[oid] = o
    elif action in ('condition/delete', 'tour/delete'):
        o = OBJ.get(f.get('id'))
        if not o or o.get('user') != u['id'] or o['type'] != action.split('/')[0]:
            return err('CONDITION_DELETION_FAILED' if action[0] == 'c' else 'TOUR_DELETION_FAILED')
        D['objects'].remove(o)
        del OBJ[o['id']]
    elif action == 'baskets':
        return dict(ok, baskets=list(baskets_of(u).values()))
    elif action in ('basket', 'basket/delete'):  # no id: a new own list; else that list, its title, ids added and removed
        bs, bid = baskets_of(u), f.get('id') or str(max([int(i) for i in baskets_of(u) if i.isdigit()] + [0]) + 1)
        if (f.get('id') and bid not in bs) or (action == 'basket/delete' and not bid.isdigit()):
            return err('SENDING_FAILED')
        if action == 'basket/delete':
            del bs[bid]
            return ok
        b = bs.setdefault(bid, {'id': bid, 'title': '', 'contentIds': []})
        b['title'] = f.get('title', b['title'])
        removed = f.get('remove', '').split(',')
        b['contentIds'] = [i for i in b['contentIds'] if i not in removed] + [i for i in f.get('add', '').split(',') if i in OBJ and i not in b['contentIds']]
        return dict(ok, basket=b)
    elif action != 'user':
        raise NotFound(action)
    return dict(ok, user=user_json(u))

def baskets_of(u):  # the four default lists are there from the start
    return BASKETS.setdefault(u['id'], {i: {'id': i, 'title': '', 'contentIds': []} for i in ('default', 'planned', 'done', 'mymap')})

class Form(dict):
    def __init__(self, qs):
        self.lists = parse_qs(qs, keep_blank_values=True)
        super().__init__((k, v[0]) for k, v in self.lists.items())

    def getall(self, key):
        return self.lists.get(key, [])

# ---------------------------------------------------------------- routes
def project(m, q, lang):
    rest = m.group(1)
    r = re.fullmatch(r'category/([^/]+)/(\w+)', rest)
    if r and r.group(2) in PLURAL:
        objs = objects_of(r.group(1), PLURAL[r.group(2)])
        if 'lastModifiedAfter' in q:
            after = dt.datetime.fromtimestamp(int(q['lastModifiedAfter']) / 1000)
            objs = [o for o in objs if modified(o) > after]
        if 'dayOfInspection' in q:
            cut = parse_time(q['dayOfInspection'])
            objs = [o for o in objs if o['type'] != 'condition' or inspected(o) >= cut]
        return {'data': [{'id': o['id']} for o in objs]}
    r = re.fullmatch(r'oois/([\d,]*)', rest)
    if r:
        objs = [OBJ[i] for i in r.group(1).split(',') if i in OBJ]
        return {'answer': [ooi(o, lang, q.get('display', 'verbose')) for o in objs]} if objs else {}
    r = re.fullmatch(r'search(?:/([^/]+))?', rest)
    if r:
        return search(q.get('q', ''), r.group(1), lang)
    if rest == 'toptipps':
        return cat_tree('toptip', lang)
    r = re.fullmatch(r'(\w+)tree_(\w\w)', rest)
    if r and r.group(1) in TREES:
        return cat_tree(r.group(1), r.group(2))
    r = re.fullmatch(r'weather/(\d+)', rest)
    if r:
        o = need(OBJ.get(r.group(1)))
        p = points(o)[0]
        kind, lo, hi = weather(p, p[2])
        return {'validUntil': iso(now() + dt.timedelta(hours=3)), 'forecast': '%s, %d bis %d °C' % (D['weather']['types'][kind][0], lo, hi),
                'imageString': weather_icon(kind), 'minTemperature': str(lo), 'maxTemperature': str(hi)}
    r = re.fullmatch(r'avalanche/regions/([^/]+)', rest)
    if r:
        t0, out = today(), []
        for a in (a for rid in r.group(1).split(',') for a in D['avalanche'] if a['id'] == rid):
            lv, b = a['levels'], a['border']
            out.append({'id': a['id'], 'parentId': a['parentId'], 'name': a['name'], 'report': {
                'meta': {'date': {'validFrom': iso(t0), 'validTo': iso(t0 + dt.timedelta(days=1, hours=17))}, 'source': {'name': a['source']}},
                'details': {'avalancheDanger': 'Gefahrenstufe %d oberhalb von %d m, darunter %d.' % (lv[0], b, max(lv[0] - 1, 1)),
                            'trend': a['trend'], 'highlights': a['highlights'], 'snowpackStructure': a['snowpack']},
                'history': [{'detailsAvailable': i == 0, 'dangerLevel': x} for i, x in enumerate(lv)],
                'dangers': [{'beginTime': '', 'isWholeDay': True, 'expositionStr': a['expo'], 'dangerLevel': level, 'elevation': {'begin': lo, 'end': hi}}
                            for level, lo, hi in ((lv[0], b, 4000), (max(lv[0] - 1, 1), 0, b))]}})
        return {'status': 'ok', 'regions': out}
    if rest == 'geogaming':
        games = []
        for g in D['geogames']:
            st = []
            for s in g['stations']:
                alt, k = OBJ[s['poi']]['pos'][2], int(s['poi']) % 3
                opts = [alt, alt + 130, alt - 170]
                st.append({'id': s['poi'], 'question': 'Wie hoch ist %s?' % OBJ[s['poi']]['title'], 'hint': s['hint'],
                           'choices': [{'isAnswer': v == alt, 'choice': '%d m' % v} for v in opts[k:] + opts[:k]]})
            games.append({'id': g['id'], 'title': g['title'], 'type': 'geogame', 'oois': [g['tour']], 'stations': st})
        return {'geogames': games}
    if rest == 'version':
        p = D['project']
        return {'versionInfo': {'versionCode': p['versionCode'], 'versionName': p['versionName'], 'url': p['url']}}
    r = re.fullmatch(r'routing/(\w+)', rest)
    if r:
        s, t = ([float(x) for x in q[k].split(',')] for k in ('start', 'target'))
        return route(s, t, float(q.get('speed') or 4), int(q.get('costf') or 0), q.get('crossings') == 'true')
    raise NotFound(rest)

def region(m, q, lang):
    rid = m.group(1)
    if rid == 'tree':
        root = REG.get(q.get('territory'))
        return {'answer': [region_node(root)] if root and not root.get('parent') else []}
    r = need(REG.get(rid))
    ids = set(region_and_below(rid))
    tours = [o for o in D['objects'] if o['type'] == 'tour' and ids & {g['id'] for g in regions_of(o)}]
    tours.sort(key=lambda o: (not o.get('top'), -o.get('rating', [0] * 5)[4], o['title']))
    return {'id': rid, 'title': r['name'], 'categoryName': 'Naturschutzgebiet' if r.get('protected') else 'Region',
            'description': r.get('text'), 'protectedArea': bool(r.get('protected')), 'rules': r.get('rules'),
            'restrictions': r.get('restrictions'), 'hints': r.get('hints'), 'topTenTourIds': [{'id': o['id']} for o in tours[:10]]}

def geocoding(m, q, lang):
    if m.group(1) == 'reverse':
        p = (float(q['lon']), float(q['lat']))
        town = min(D['places'], key=lambda x: dist((x['lon'], x['lat']), p))
        return {'results': [place_json(town['name'], p, town['zipcode'])]}
    words = q.get('q', '').lower().split()
    hits = [place_json(x['name'], (x['lon'], x['lat']), x['zipcode']) for x in D['places'] if all(w in x['name'].lower() for w in words)]
    hits += [place_json(o['title'], points(o)[0]) for o in D['objects'] if all(w in o['title'].lower() for w in words)]
    for r in D['regions']:
        if all(w in r['name'].lower() for w in words):
            x0, y0, x1, y1 = map(float, r['bbox'].split(','))
            hits.append(place_json(r['name'], ((x0 + x1) / 2, (y0 + y1) / 2)))
    return {'results': hits if words else []}

def dynamic_menu(m, q, lang):
    spec = need(D['menus'].get(m.group(2)))
    items = ['%s|menu://toptips[%s]' % (loc(t['name'], m.group(3)), t['id']) for t in D['toptips']] if spec.get('topTips') else []
    tours = [o for o in D['objects'] if o['type'] == 'tour']
    if spec.get('tourOfMonth') and tours:
        best = max(tours, key=lambda o: (ooi(o, lang, 'list')['rating']['communityRating'], o.get('rating', [0] * 5)[4]))
        items.append('%s: %s|menu://tour/%s' % (spec['tourOfMonth'], best['title'], best['id']))
    return {'navigationItems': items + spec.get('items', [])}

def tracing(m, q, lang):
    key = (q.get('proj'), q['aspect'])
    events = len([i for i in q.get('ids', '').split(',') if i]) or 1
    TRACED[key] += events
    return 'text/plain', ('%s/%s: %d events now, %d in all' % (key + (events, TRACED[key]))).encode()

JSON, PNG = 'application/json; charset=utf-8', 'image/png'
ROUTES = [  # (host pattern, method, path pattern, handler(match, query, lang) -> (type, body[, headers]) or JSON-able)
    (API_HOST, 'GET', r'/api/project/[^/]+/(.+)', project),
    (API_HOST, 'GET', r'/api/region/([^/]+)', region),
    (API_HOST, 'GET', r'/api/geocoding/(search|reverse)', geocoding),
    (API_HOST, 'POST', r'/api/community/(.+)', None),
    (API_HOST, 'GET', r'/itextpdf2/generatePdf', lambda m, q, l: ('application/pdf', make_pdf(
        need(OBJ.get(q.get('ids', '').split(',')[0])), q.get('layout', 'complete'),
        q.get('blocks', 'title,facts,description,directions,map,elevation').split(','), q.get('scale', '25000'), q.get('language', l)),
        {'Content-Disposition': 'attachment; filename="%s.pdf"' % q.get('ids')})),
    (r'img\.tour-static\.example|' + API_HOST, 'GET', r'/img/(\d+)/(\d+)/([^/]*)/([^/]+?)(?:/t)?',
     lambda m, q, l: ('image/jpeg', PHOTOS[m.group(4)]) if m.group(4) in PHOTOS else (PNG, image_png(m.group(4), int(m.group(1)), int(m.group(2)), m.group(3)))),
    (API_HOST, 'GET', r'/feed\.rss', lambda m, q, l: ('application/rss+xml; charset=utf-8', rss())),
    (API_HOST, 'GET', r'/media/([\w-]+)\.(mp3|mp4)', lambda m, q, l: media(m.group(2), need(D['media'].get(m.group(0)[7:])))),
    (API_HOST, 'GET', r'/(\w\w)/r/(\d+)/?', lambda m, q, l: ('text/html; charset=utf-8', object_page(need(OBJ.get(m.group(2))), m.group(1)))),
    (API_HOST, 'GET', r'/buchen/(\d+)', lambda m, q, l: ('text/html; charset=utf-8', object_page(need(OBJ.get(m.group(1))), 'de', True))),
    (API_HOST, 'GET', r'/(|mobil|app)', lambda m, q, l: ('text/html; charset=utf-8', html_page(
        D['sources']['1']['name'] + (' - App %s' % D['project']['versionName'] if m.group(1) == 'app' else ''),
        ['<ul>'] + ['<li><a href="%s">%s</a></li>' % (share_link(o), escape(o['title'])) for o in D['objects'] if o['type'] in ('tour', 'poi')]
        + ['</ul>']))),
    (r'www\.tours\.example', 'GET', r'/download\.tour\.gpx', lambda m, q, l: ('application/gpx+xml', make_gpx(
        need(OBJ.get(q.get('i'))), q.get('exportWaypoints', 'true') != 'false'), {'Content-Disposition': 'attachment; filename="%s.gpx"' % q.get('i')})),
    (r'mobileapps\.vendor\.example', 'GET', r'/dynamic/menu/([^/]+)/android/([^/]+)/(\w+)', dynamic_menu),
    (r'mobileapps\.vendor\.example', 'GET', r'/settings/regionsblacklist\.txt',
     lambda m, q, l: ('text/plain', ','.join(str(i) for i in D['regionBlacklist']).encode())),
    (r'res\.icons\.example|res\.static\.example', 'GET', r'/icons/(?:markers|brand)/([\w-]+)/\1\.geocontent\.png',
     lambda m, q, l: (PNG, icon_png(m.group(1)))),
    (r't[0-3]\.tiles\.tours\.example', 'GET', r'/(\w+)/(\d+)/(\d+)/(\d+)\.png', lambda m, q, l: (PNG, tile_png(
        m.group(1) if m.group(1) in D['tileLayers'] else need(None), *map(int, m.group(2, 3, 4))))),
    (r'tracing-cms\.example', 'GET', r'/tracing', tracing),
]

class Handler(BaseHTTPRequestHandler):
    server_version = 'StandInServer/1.0'
    protocol_version = 'HTTP/1.1'  # answers 'Expect: 100-continue' (Apache HttpClient POSTs); each connection is closed

    def do_GET(self): self.dispatch('GET')
    def do_HEAD(self): self.dispatch('GET', head=True)
    def do_POST(self): self.dispatch('POST')

    def dispatch(self, method, head=False):
        host = (self.headers.get('Host') or 'localhost').split(':')[0].lower()
        url = urlsplit(self.path)
        path, query = unquote(url.path), Form(url.query)
        code, ctype, body, extra = 404, 'text/plain; charset=utf-8', b'Not Found', {}
        try:
            for hosts, meth, pattern, handler in ROUTES:
                m = re.fullmatch(pattern, path)
                if m and meth == method and re.fullmatch(hosts, host):
                    with LOCK:
                        if handler is None:
                            length = int(self.headers.get('Content-Length') or 0)
                            form = Form(self.rfile.read(length).decode('utf-8'))
                            res = community(m.group(1), form)
                        else:
                            res = handler(m, query, query.get('lang', 'de'))
                    if isinstance(res, dict):
                        res = (JSON, json.dumps(res, ensure_ascii=False).encode('utf-8'))
                    code, ctype, body, extra = 200, res[0], res[1], (res[2] if len(res) > 2 else {})
                    break
        except (NotFound, KeyError, ValueError, IndexError) as e:
            code, ctype, body = 404, 'text/plain; charset=utf-8', ('Not Found: %s' % e).encode()
        except Exception as e:  # a bug here must not look like an answer
            code, ctype, body = 500, 'text/plain; charset=utf-8', ('Error: %r' % e).encode()
            sys.stderr.write('%r\n' % e)
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Connection', 'close')
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if head:
            return
        # an audio file comes at a mobile network's pace, 64 KB a second, so that its download can be paused meanwhile
        audio = ctype.startswith('audio/')
        step = 8192 if audio else max(len(body), 1)
        for i in range(0, len(body), step):
            self.wfile.write(body[i:i + step])
            if audio:
                time.sleep(0.125)

    def log_message(self, fmt, *args):
        host = self.headers.get('Host') if hasattr(self, 'headers') and self.headers else '-'
        sys.stderr.write('%s:%d %s\n' % (host, self.server.server_port, fmt % args))

def write_cache(directory):
    os.makedirs(directory, exist_ok=True)
    files = {}
    for lang in ('de', 'en'):
        for tree in TREES:
            files['%stree_%s' % (tree, lang)] = json.dumps(cat_tree(tree, lang, cache=True), ensure_ascii=False)
        for index, territories in D['cacheRegionTrees'].items():
            trees = [region_node(REG[t]) for t in territories]

            def drop(node):
                node['region'] = [drop(k) for k in node['region'] if int(k['id']) not in D['regionBlacklist']]
                return node
            files['regiontree-%s-%s' % (lang, index)] = json.dumps([drop(t) for t in trees], ensure_ascii=False)
    for name, text in files.items():
        with open(os.path.join(directory, name), 'w', encoding='utf-8') as f:
            f.write(text)
    for name in sorted({c['icon'] for c in D['categories']}):
        with open(os.path.join(directory, 'icon-hires-%s.png' % name), 'wb') as f:
            f.write(icon_png(name, 96))
        files['icon-hires-%s.png' % name] = None
    print('\n'.join(sorted(files)))


def https_server():  # the same handler on port 443, with a certificate for the names in stubs/hosts made at the first start
    target = os.path.normpath(os.path.join(HERE, '..', '..', 'target'))
    key, crt, store = (os.path.join(target, n) for n in ('stub-server.key', 'stub-server.crt', 'stub-truststore.p12'))
    with open(os.path.join(HERE, '..', 'hosts')) as f:
        names = [line.split()[1] for line in f if line.strip() and not line.startswith('#')]
    httpd = None
    try:  # bound first, so that a server that can't have the port leaves the certificate of one that has it alone
        httpd = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
        os.makedirs(target, exist_ok=True)
        # kept while target/ stays, so that a JVM that already trusts it keeps trusting a restarted server
        if not all(os.path.exists(f) for f in (key, crt, store)):
            make_certificate(key, crt, store, names)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(crt, key)
        httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
    except (OSError, subprocess.CalledProcessError) as e:
        if httpd:
            httpd.server_close()
        sys.stderr.write('no HTTPS on 127.0.0.1:443: %s\n' % e)
        return
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    sys.stderr.write('stand-in server on 127.0.0.1:443 (HTTPS), certificate %s, truststore %s\n' % (crt, store))


def make_certificate(key, crt, store, names):
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=tracing-cms.example',
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + n for n in names), '-keyout', key, '-out', crt],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub-server', '-file', crt, '-keystore', store,
                    '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)


if __name__ == '__main__':
    if len(sys.argv) > 2 and sys.argv[1] == '--write-cache':
        write_cache(sys.argv[2])
        sys.exit(0)
    https_server()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else int(os.environ.get('STUB_SERVER_PORT', 80))
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    sys.stderr.write('stand-in server on 127.0.0.1:%d\n' % port)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
