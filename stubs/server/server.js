// Stand-in for the app's backend, which can't be had here: a small HTTPS server that answers
// https://127.0.0.1:3000/myfield/<endpoint> the way the app's sources call it (network/ApiRequest,
// network/DataSyncManager, data/SyncDataHelper ...). Rows are kept in memory, keyed by the app's own
// keys, starting from seed.json; nothing is written to disk. Node.js only, no packages.
// Its certificate cert.pem (localhost, 127.0.0.1) is also the app's pinned src/main/res/raw/myfield.
// Start: node stubs/server/server.js   (PORT, HOST and EXP_TIME, the token lifetime in s, may be set)
'use strict';
const https = require('https'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const PORT = +process.env.PORT || 3000, HOST = process.env.HOST || '127.0.0.1';
const EXP_TIME = +process.env.EXP_TIME || 3600;
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

// The key of each table's rows: the app's own primary key (CTDETAIL is unique on three columns)
const PK = {
    le: 'le_sk', cab: 'kv_sk', boxes: 'box_sk', dslam: 'dslam_sk', fixed_cable: 'fixed_cable_sk',
    ct_location: 'site_id', ct_detail: r => r.site_id + ':' + r.cell_type + ':' + r.azimuth,
    pins: 'pin_pk', cablejoints: '_key', elementhaspins: 'ehp_pk', notes: 'note_pk', elementhasnotes: 'ehn_pk',
    notetags: '_key', notehastags: '_key', notehasphotos: 'nhp_pk', pinhasnotes: 'phn_pk', photos: 'photo_pk',
    batteryorders: 'order_pk', speed: r => r.element_key + ':' + r.par_date + ':' + r.kv,
    polygons_le: 'element_key', polygons_cab: 'element_key'
};
// GET lists of the full load; the synced ones honour the datefrom header (rows changed since)
const REFERENCE = ['le', 'cab', 'boxes', 'dslam', 'fixed_cable', 'ct_location', 'ct_detail'];
const SYNCED = ['pins', 'cablejoints', 'elementhaspins', 'notes', 'elementhasnotes', 'notetags', 'notehastags',
    'notehasphotos', 'pinhasnotes', 'photos'];
const POSTED = SYNCED.filter(t => t !== 'notetags');
const PUT_TABLES = POSTED.filter(t => t !== 'photos');

const keyOf = (t, r) => typeof PK[t] === 'function' ? PK[t](r) : String(r[PK[t]]);

// table -> Map(key -> {row, t: time of the last change in ms, v: version})
const db = {};
function put(t, row, time) {
    const k = keyOf(t, row), old = db[t].get(k);
    for (const f of ['op_unit_id', 'created_user_id']) {
        if (typeof row[f] === 'string' && row[f].trim() !== '' && !isNaN(row[f])) row[f] = +row[f];
    }
    // local sync bookkeeping of the app is never stored, so it is never sent back ("PE" would loop)
    const merged = Object.assign(old ? old.row : {}, row);
    for (const f of ['sync_status', 'pending_remote_operation', 'sync_last_update', 'created_at', 'updated_at']) delete merged[f];
    const e = {row: merged, t: time, v: old ? old.v + 1 : 1};
    db[t].set(k, e);
    return e;
}

const started = Date.now();
for (const t of Object.keys(PK)) {
    db[t] = new Map();
    const defaults = Object.assign({}, SYNCED.includes(t) ? seed.defaults['*'] : {}, seed.defaults[t]);
    for (const r of seed.tables[t] || []) put(t, Object.assign({}, defaults, r), started);
}
const units = new Map(seed.op_units.map(u => [u.id, u]));
const users = new Map(seed.users.map(u => [u.id, u]));
const images = new Map(Object.entries(seed.images || {}).map(([n, b64]) => [n, Buffer.from(b64, 'base64')]));
const tokens = new Map(); // token -> {uid, exp (ms)}

// an op unit and every unit below it
function subtree(id) {
    const out = new Set([id]);
    for (let grew = true; grew;) {
        grew = false;
        for (const u of units.values()) {
            if (out.has(u.parent_id) && !out.has(u.id)) { out.add(u.id); grew = true; }
        }
    }
    return out;
}

const isLeaf = id => ![...units.values()].some(u => u.parent_id === id);

function list(t, scope) {
    return [...db[t].values()].filter(e => e.row.op_unit_id == null || scope.has(+e.row.op_unit_id));
}

function issueToken(uid) {
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, {uid, exp: Date.now() + EXP_TIME * 1000});
    return {token, exp_time: EXP_TIME};
}

// the user of a valid, unexpired "Authorization: JWT <token>"; "JWT", "JWT null" or none give null
function authUser(req) {
    const m = /^(?:JWT|Bearer)\s+(\S+)$/i.exec(req.headers.authorization || '');
    const s = m && tokens.get(m[1]);
    if (!s) return null;
    if (s.exp < Date.now()) { tokens.delete(m[1]); return null; }
    return users.get(s.uid);
}

// the user as the app reads it (AppUser, saveUserInfo, fetchUser); the secrets only for the admin list
function userJson(u, secrets) {
    const unit = units.get(u.op_unit_id);
    const o = Object.assign({}, u, {
        op_unit_name: unit.name, op_unit_level: unit.level,
        base_op_unit_id: unit.id, base_op_unit_name: unit.name, base_op_unit_level: unit.level,
        root_op_unit_id: unit.id, root_op_unit_name: unit.name, db_version: 4
    });
    delete o.devices;
    if (!secrets) { delete o.password; delete o.admin_pass; }
    return o;
}

function recordDevice(u, h) {
    if (!h.devicemodel) return;
    const d = {serial: h.deviceserial || '', brand: h.devicebrand || '', model: h.devicemodel};
    if (!u.devices.some(x => x.serial === d.serial && x.model === d.model)) u.devices.push(d);
}

function isAdmin(u, h) {
    return u.admin_privilege === 'Y' && !!u.admin_pass && h.adminpass === u.admin_pass
        && (h.userid === undefined || +h.userid === u.id);
}

// datefrom: "" means everything; read leniently (yyyy-MM-dd HH:mm:ss local, dd/MM/yyyy HH:mm:ss,
// yyyyMMddHHmmss, ISO, epoch s or ms); an unreadable value is ignored
function parseDateFrom(s) {
    s = (s || '').trim();
    if (!s) return null;
    if (/^\d{12,13}$/.test(s)) return +s;
    if (/^\d{9,10}$/.test(s)) return s * 1000;
    let m = /^(\d{4})-?(\d\d)-?(\d\d)(?:[ T]?(\d\d):?(\d\d)(?::?(\d\d))?)?$/.exec(s);
    const dmy = /^(\d\d?)\/(\d\d?)\/(\d{4})(?: (\d\d?):(\d\d)(?::(\d\d))?)?$/.exec(s);
    if (!m && dmy) m = [s, dmy[3], dmy[2], dmy[1], dmy[4], dmy[5], dmy[6]];
    if (m) return new Date(+m[1], m[2] - 1, +m[3], +(m[4] || 0), +(m[5] || 0), +(m[6] || 0)).getTime();
    const t = Date.parse(s);
    return isNaN(t) ? null : t;
}

function parseJson(raw) {
    const text = raw.toString('utf8').replace(/^\uFEFF/, '').trim();
    return text ? JSON.parse(text) : null;
}

// the parts of a multipart/form-data body: {name, filename, data}
function multipart(req, raw) {
    const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(req.headers['content-type'] || '');
    const parts = [];
    if (!m) return parts;
    const b = Buffer.from('--' + (m[1] || m[2]));
    for (let i = raw.indexOf(b); i >= 0;) {
        const start = i + b.length;
        if (raw.slice(start, start + 2).toString() === '--') break;
        const next = raw.indexOf(b, start);
        if (next < 0) break;
        const part = raw.slice(start + 2, next - 2), he = part.indexOf('\r\n\r\n');
        const head = part.slice(0, he).toString();
        parts.push({
            name: (/[;\s]name="([^"]*)"/i.exec(head) || [])[1],
            filename: (/filename="([^"]*)"/i.exec(head) || [])[1],
            data: part.slice(he + 4)
        });
        i = next;
    }
    return parts;
}

// POST login: user name and password from a JSON (array or object) or form body, from the headers
// username/password, or from HTTP Basic; answers the token and the user
function login(req, raw) {
    let b;
    try {
        const j = parseJson(raw);
        b = (Array.isArray(j) ? j[0] : j) || {};
    } catch (e) {
        b = Object.fromEntries(new URLSearchParams(raw.toString('utf8')));
    }
    const h = req.headers, basic = /^Basic\s+(\S+)$/i.exec(h.authorization || '');
    const [bu, bp] = basic ? Buffer.from(basic[1], 'base64').toString('utf8').split(/:(.*)/s) : [];
    const name = String(b.user_name || b.username || h.username || h.user_name || bu || '').trim().toLowerCase();
    const pass = String(b.password || h.password || bp || '');
    const u = [...users.values()].find(x => x.user_name.toLowerCase() === name);
    if (!name || !u || u.password !== pass) return [401, [{message: 'wrong user name or password'}]];
    recordDevice(u, h);
    // a disabled user is answered too (status "D"); every other call then answers 403
    return [200, [Object.assign(issueToken(u.id), userJson(u, false))]];
}

// the cabinet a speed key names: its kv_sk, its code tek-kentro-kv_id, or one of its boxes' box_sk
function speedCabinet(k) {
    if (db.cab.has(k)) return k;
    const box = db.boxes.get(k);
    if (box) return box.row.kv_sk || k;
    for (const [sk, e] of db.cab) {
        if (e.row.tek + '-' + e.row.kentro + '-' + e.row.kv_id === k) return sk;
    }
    return k;
}

// a new row without op unit or status gets the unit asked for and "A"; a stored row keeps its own
function withDefaults(t, r, unit) {
    return db[t].has(keyOf(t, r)) ? r : Object.assign({op_unit_id: unit, record_status: 'A'}, r);
}

function formDecode(s) {
    try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch (e) { return s; }
}

function handle(req, raw) {
    const url = new URL(req.url, 'https://localhost');
    const parts = url.pathname.split('/');
    if (parts[1] !== 'myfield' || !parts[2]) return [404, []];
    const ep = parts[2], method = req.method, h = req.headers;
    const rawKey = parts.length > 3 ? parts.slice(3).join('/') : null;
    let key = rawKey;
    try { key = rawKey === null ? null : decodeURIComponent(rawKey); } catch (e) { /* kept raw */ }

    if (ep === 'login' && (method === 'POST' || method === 'GET')) return login(req, raw);
    // photos for display (Picasso sends no token)
    if (ep === 'image' && key && method === 'GET') {
        return images.has(key) ? [200, images.get(key), 'image/jpeg'] : [404, []];
    }

    const user = authUser(req);
    if (!user) return [401, [{message: 'missing, unknown or expired token'}]];
    if (user.status !== 'A') return [403, [{message: 'user disabled'}]];

    // the op unit the app sends (-1 or none: the user's own); it must lie in the user's unit
    const asked = h.opunitid !== undefined && h.opunitid !== '' && +h.opunitid !== -1 ? +h.opunitid : user.op_unit_id;
    if (!subtree(user.op_unit_id).has(asked)) return [403, [{message: 'op unit ' + h.opunitid + ' not allowed'}]];
    const scope = subtree(asked);

    let body = null;
    if ((method === 'POST' || method === 'PUT') && ep !== 'photo_upload') {
        try { body = parseJson(raw); } catch (e) { return [400, [{status: 'ERROR', message: 'body is not JSON'}]]; }
        if (body !== null && !Array.isArray(body)) body = [body];
    }

    switch (ep) {
        case 'refreshtoken':
            return [200, [issueToken(user.id)]];
        case 'user':
            if (method === 'GET' && !key) {
                recordDevice(user, h);
                return [200, [userJson(user, false)]];
            }
            if (method === 'PUT' && key) {
                if (+key !== user.id) return [403, [{message: 'not your user'}]];
                const terms = body && body[0] && body[0].terms_accepted;
                if (!['A', 'D', 'P'].includes(terms)) return [400, [{status: 'ERROR', message: 'terms_accepted must be A, D or P'}]];
                user.terms_accepted = terms;
                return [200, [{status: 'OK', id: user.id, terms_accepted: terms}]];
            }
            break;
        case 'confirmadminaccess':
            return isAdmin(user, h) ? [200, [{status: 'OK'}]] : [401, [{status: 'DENIED'}]];
        case 'users': {
            if (!isAdmin(user, h)) return [401, [{status: 'DENIED'}]];
            const count = (t, name) => {
                const c = new Map();
                for (const e of list(t, scope)) {
                    if (e.row.record_status !== 'A') continue;
                    const id = +e.row.created_user_id;
                    c.set(id, (c.get(id) || 0) + 1);
                }
                return [...c].map(([id, n]) => ({created_user_id: id, [name]: n}));
            };
            const inScope = [...users.values()].filter(u => scope.has(u.op_unit_id)).map(u => userJson(u, true));
            return [200, [inScope, count('pins', 'user_pins'), count('notes', 'user_notes')]];
        }
        case 'userdevicelist': {
            if (!isAdmin(user, h)) return [401, [{status: 'DENIED'}]];
            const u = users.get(+key);
            if (!u || !scope.has(u.op_unit_id)) return [404, []];
            return [200, u.devices.map(d => ({model: d.model, brand: d.brand}))];
        }
        case 'techdepartments':
            return [200, [...scope].filter(isLeaf).map(id => ({id, name: units.get(id).name}))];
        case 'photo_upload': {
            const img = multipart(req, raw).find(p => p.name === 'image' && p.filename);
            if (!img || !img.data.length) return [400, {message: 'no file part "image"'}];
            const name = path.basename(img.filename);
            images.set(name, img.data);
            for (const e of db.photos.values()) {
                if (e.row.file_name === name) { e.row.file_upload_status = 'OK'; e.t = Date.now(); }
            }
            return [200, {message: 'SUCCESS!'}];
        }
        case 'speed': {
            const cab = speedCabinet(rawKey === null ? '' : formDecode(rawKey));
            return [200, list('speed', scope).filter(e => e.row.element_key === cab).map(e => e.row)];
        }
        case 'batteryorders':
            return [200, list('batteryorders', scope).filter(e => !key || e.row.order_pk === key).map(e => e.row)];
        case 'polygons_le':
        case 'polygons_cab': {
            const pk = formDecode(h.p_key || '');
            const e = db[ep].get(pk);
            return [200, e && scope.has(+e.row.op_unit_id) ? [e.row] : []];
        }
    }

    if (method === 'GET' && !key && (REFERENCE.includes(ep) || SYNCED.includes(ep))) {
        const since = SYNCED.includes(ep) ? parseDateFrom(h.datefrom) : null;
        return [200, list(ep, scope).filter(e => since === null || e.t >= since).map(e => e.row)];
    }
    if (method === 'POST' && !key && POSTED.includes(ep)) {
        const rows = body || [];
        if (rows.some(r => !r || typeof r !== 'object' || r[PK[ep]] == null || r[PK[ep]] === '')) {
            return [400, [{status: 'ERROR', message: 'every row needs ' + PK[ep]}]];
        }
        const now = Date.now();
        for (const r of rows) put(ep, withDefaults(ep, r, asked), now);
        return [200, [{status: 'OK'}]];
    }
    if (method === 'PUT' && key && PUT_TABLES.includes(ep)) {
        const r = body && body[0];
        if (!r || typeof r !== 'object') return [400, [{status: 'ERROR', message: 'body must be [row]'}]];
        const e = put(ep, withDefaults(ep, Object.assign({}, r, {[PK[ep]]: key}), asked), Date.now());
        return [200, [Object.assign({}, e.row, {_key: key, version: e.v})]];
    }
    return [404, []];
}

function send(res, status, body, type) {
    const buf = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body), 'utf8');
    res.writeHead(status, {
        'Content-Type': type || 'application/json; charset=utf-8',
        'Content-Length': buf.length,
        'Cache-Control': 'no-store'
    });
    res.end(buf);
}

const options = {
    key: fs.readFileSync(path.join(__dirname, 'key.pem')),
    cert: fs.readFileSync(path.join(__dirname, 'cert.pem'))
};
https.createServer(options, (req, res) => {
    const chunks = [];
    let size = 0;
    req.on('data', c => {
        size += c.length;
        if (size > 20 * 1024 * 1024) req.destroy(); else chunks.push(c);
    });
    req.on('end', () => {
        let out;
        try {
            out = handle(req, Buffer.concat(chunks));
        } catch (e) {
            out = [500, [{status: 'ERROR', message: String(e && e.message)}]];
        }
        send(res, out[0], out[1], out[2]);
        if (!process.env.QUIET) console.log(req.method + ' ' + req.url + ' -> ' + out[0]);
    });
}).listen(PORT, HOST, () => console.log('listening on ' + PORT));
