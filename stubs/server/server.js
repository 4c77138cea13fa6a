// Small working replacement of the backend the event app talks to (the real one cannot be had),
// and of the indoor-map API (/v1/..., in mapapi.js). In-memory state seeded from data.json; it
// checks credentials and session tokens and keeps what it is sent. Listens on 127.0.0.1:80 (the
// map library's AccountManager takes no port); HOST and PORT in the environment override that.
//   node stubs/server/server.js
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');
const { WebSocketServer } = require('ws');

const HOST = process.env.HOST || '127.0.0.1';
const PORT = Number(process.env.PORT || 80);

// --- request helpers --------------------------------------------------------------------------

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// Multipart form data: fields as strings, files as {filename, data}.
function parseMultipart(buffer, boundary) {
  const fields = {};
  const files = {};
  const delimiter = Buffer.from('--' + boundary);
  let start = buffer.indexOf(delimiter);
  while (start !== -1) {
    const next = buffer.indexOf(delimiter, start + delimiter.length);
    if (next === -1) break;
    const part = buffer.slice(start + delimiter.length + 2, next - 2);
    const headerEnd = part.indexOf('\r\n\r\n');
    if (headerEnd !== -1) {
      const headers = part.slice(0, headerEnd).toString();
      const content = part.slice(headerEnd + 4);
      const name = /name="([^"]*)"/.exec(headers);
      const filename = /filename="([^"]*)"/.exec(headers);
      if (name && filename) files[name[1]] = { filename: filename[1], data: content };
      else if (name) fields[name[1]] = content.toString();
    }
    start = next;
  }
  return { fields, files };
}

function parseBody(req, buffer) {
  const type = req.headers['content-type'] || '';
  if (buffer.length === 0) return { fields: {}, files: {} };
  if (type.startsWith('application/json')) return { fields: JSON.parse(buffer.toString()), files: {} };
  if (type.startsWith('multipart/form-data')) return parseMultipart(buffer, /boundary=(.+)$/.exec(type)[1]);
  return { fields: Object.fromEntries(new URLSearchParams(buffer.toString())), files: {} };
}

// A route is [method, pattern, handler]; ":name" in a pattern takes one path segment.
function match(routes, method, pathname) {
  for (const [m, pattern, handler] of routes) {
    if (m !== method) continue;
    const names = [];
    const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, n) => { names.push(n); return '([^/]+)'; }) + '/?$');
    const found = re.exec(pathname);
    if (found) {
      const params = {};
      names.forEach((n, i) => { params[n] = decodeURIComponent(found[i + 1]); });
      return { handler, params };
    }
  }
  return null;
}

function send(res, status, body) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  const html = typeof body === 'string' && body.startsWith('<!DOCTYPE html>');
  res.writeHead(status, { 'Content-Type': typeof body === 'string' ? `text/${html ? 'html' : 'plain'}; charset=utf-8` : 'application/json' });
  res.end(text);
}

// --- state ------------------------------------------------------------------------------------

const state = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));

// The seed gives times relative to the server's start: days as offsets from today, clock times
// ("09:00", or "now-30" / "now+30" minutes), and "ago" in minutes; links are paths on this server.
// Dates go out as the app reads them: UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'"; days are local dates.
const START = new Date();
const BASE = `http://${HOST}${PORT === 80 ? '' : ':' + PORT}`;
const pad = (n, width = 2) => String(n).padStart(width, '0');
const dayOf = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const stamp = (d) => `${d.toISOString().slice(0, 19)}Z`;
const minutesFromStart = (m) => new Date(START.getTime() + m * 60000);

function at(day, time) {
  const relative = /^now([+-]\d+)?$/.exec(time);
  if (relative) return minutesFromStart(Number(relative[1] || 0));
  const d = new Date(START);
  d.setDate(d.getDate() + day);
  const [h, m] = time.split(':').map(Number);
  d.setHours(h, m, 0, 0);
  return d;
}

function links(value) {
  if (typeof value === 'string') return value.startsWith('/') ? BASE + value : value;
  if (Array.isArray(value)) return value.map(links);
  if (value && typeof value === 'object') {
    for (const key of Object.keys(value)) value[key] = links(value[key]);
  }
  return value;
}
links(state);

for (const [id, event] of Object.entries(state.events)) {
  event.id = id;
  event.info.start_date = stamp(at(event.info.start_day, '09:00'));
  event.info.end_date = stamp(at(event.info.end_day, '19:00'));
  for (const day of event.schedule) {
    day.date = dayOf(at(day.day, '00:00'));
    for (const activity of day.activities) {
      activity.start_date = stamp(at(day.day, activity.start));
      activity.end_date = stamp(at(day.day, activity.end));
      activity.ratings = activity.ratings || {};
    }
  }
  for (const stand of event.stands) stand.ratings = stand.ratings || {};
  for (const user of event.users) Object.assign(user, { blocked: [], deleted_notifications: [], device_tokens: [] });
  for (const item of [...event.notifications, ...event.posts, ...event.chats.flatMap((c) => c.messages)]) {
    item.created = stamp(minutesFromStart(-item.ago));
  }
  for (const note of event.notifications) {
    if (note.schedule_in !== undefined) note.schedule_date = stamp(minutesFromStart(note.schedule_in)).replace('T', ' ').replace('Z', '.000');
  }
  for (const post of event.posts) {
    post.active = post.active !== false;
    post.reports = [];
    post.comments = post.comments || [];
    for (const comment of post.comments) comment.created = stamp(minutesFromStart(-comment.ago));
  }
  event.checkins = [];   // {user, stand} and {user, activity}
  event.questions = [];
}

const sessions = new Map();   // token -> {event, user}
const uploads = new Map();    // name -> bytes
const nextId = (list) => list.reduce((max, item) => Math.max(max, item.id), 0) + 1;
const allUsers = () => Object.values(state.events).flatMap((e) => e.users);
const fail = (status, error) => [status, { error }];

// --- the app's API: one table of every path APIServices calls ----------------------------------

// Handlers on an event: ctx.event is the event of the path. With a session, ctx.me is the user
// whose token came in the Authorization header ("Token <token>"), for that same event.
function onEvent(handler) {
  return (ctx) => {
    ctx.event = ctx.state.events[ctx.params.event];
    if (!ctx.event) return fail(404, 'Evento no encontrado');
    return handler(ctx);
  };
}

function withSession(handler) {
  return onEvent((ctx) => {
    const token = (/^Token (\S+)$/.exec(ctx.req.headers.authorization || '') || [])[1];
    const session = token && sessions.get(token);
    if (!session || session.event !== ctx.event.id) return fail(401, 'Tu sesión terminó, inicia sesión de nuevo');
    ctx.token = token;
    ctx.me = ctx.event.users.find((u) => u.id === session.user);
    return handler(ctx);
  });
}

const findUser = (event, id) => event.users.find((u) => u.id === Number(id));
const byEmail = (event, email) => event.users.find((u) => u.email.toLowerCase() === String(email || '').trim().toLowerCase());
const speakersOf = (event, ids) => ids.map((id) => event.speakers.find((s) => s.id === id));
const allActivities = (event) => event.schedule.flatMap((day) => day.activities);

function postingUser(user) {
  return { id: user.id, first_name: user.name, last_name: user.lastName, email: user.email, company: user.company,
    profile_image: user.image, username: user.email };
}

function userRecord(user, token) {
  return { token, user_id: user.id, name: user.name, lastName: user.lastName, email: user.email, image: user.image,
    show_chat: user.show_chat };
}

function activityView(event, activity, me) {
  const scores = Object.values(activity.ratings).map((r) => r.rating);
  return {
    id: activity.id, name: activity.name, synopsis: activity.synopsis, type: activity.type,
    highlighted: activity.highlighted === true, activity_color: activity.activity_color, hall: activity.hall,
    lounge: activity.lounge, image: activity.image, start_date: activity.start_date, end_date: activity.end_date,
    speakers: speakersOf(event, activity.speakers), interested: activity.interested,
    user_check_in: activity.interested.includes(me.id),
    user_score: activity.ratings[me.id] ? activity.ratings[me.id].rating : 0,
    total_score: scores.length ? Math.round(scores.reduce((a, b) => a + b, 0) / scores.length) : 0,
  };
}

function commentView(event, post, comment) {
  const author = findUser(event, comment.user);
  return { id: comment.id, post: post.id, text: comment.text, created: comment.created, likes: 0,
    profile_image: author.image, user: postingUser(author) };
}

// is_active is false for a post taken down or reported by this user; blocked is true when this
// user blocked its author.
function postView(event, post, me) {
  const author = findUser(event, post.user);
  return {
    id: post.id, message: post.message, created: post.created, post_image: post.post_image || null,
    likes: post.likes.length, user_like: post.likes.includes(me.id), user: postingUser(author),
    comments: post.comments.map((c) => commentView(event, post, c)),
    is_active: post.active && !post.reports.includes(me.id), blocked: me.blocked.includes(author.id),
  };
}

function messageView(event, room, message) {
  return { id: message.id, chat: room.chat, text: message.text, created: message.created,
    sender: postingUser(findUser(event, message.sender)), receiver: postingUser(findUser(event, message.receiver)) };
}

function chatView(event, room, me) {
  const ids = room.chat.split('to').map(Number);
  const other = findUser(event, ids[0] === me.id ? ids[1] : ids[0]);
  return { id: event.chats.indexOf(room) + 1, chat: room.chat, user: postingUser(me), user_chat: postingUser(other),
    profile_image: other.image, messages: room.messages.map((m) => messageView(event, room, m)) };
}

function page(list, ctx) {
  const size = ctx.state.page_size;
  const number = Math.max(1, Number(ctx.query.page) || 1);
  return list.slice((number - 1) * size, number * size);
}
const newestFirst = (list) => [...list].sort((a, b) => b.created.localeCompare(a.created) || b.id - a.id);

function rallyProgress(event, me) {
  const scans = event.checkins.filter((c) => c.user === me.id);
  const stands = scans.filter((c) => c.stand).map((c) => event.stands.find((s) => s.id === c.stand));
  const activities = scans.filter((c) => c.activity).length;
  return {
    user_points: stands.reduce((sum, s) => sum + s.points, 0) + activities * event.rally.activity_points,
    check_in_count: stands.length,
    stands_scaned: `${stands.length}/${event.stands.length}`,
  };
}

function storeUpload(ctx, file) {
  if (!file || file.data.length === 0) return null;
  const name = `${uploads.size + 1}-${path.basename(file.filename).replace(/[^\w.-]/g, '_')}`;
  uploads.set(name, file.data);
  return `http://${ctx.host}/uploads/${name}`;
}

const appRoutes = [
  // Start and account
  ['GET', '/api/events', (ctx) => [200, { current_events: Object.values(ctx.state.events).map((e) => ({
    event: { ...e.info, id: Number(e.id), event: Number(e.id) }, settings: e.settings })) }]],

  ['GET', '/api/:event/info', onEvent(({ event }) => [200, {
    user_register_app: event.user_register_app, venue: event.venue,
    event_info: { id: Number(event.id), name: event.info.name, slogan: event.info.slogan, description: event.info.description,
      image: event.info.image, start_date: event.info.start_date, end_date: event.info.end_date } }])],

  // status 0: unknown email, 1: has a password, 2: must set a first password
  ['POST', '/api/:event/users/check-email', onEvent(({ event, body }) => {
    const user = byEmail(event, body.email);
    if (!user) return [200, { status: 0, user_id: 0 }];
    return [200, { status: user.password ? 1 : 2, user_id: user.id }];
  })],

  ['POST', '/api/:event/users/:user/password', onEvent(({ event, params, body }) => {
    const user = findUser(event, params.user);
    if (!user) return fail(404, 'Usuario no encontrado');
    if (user.password) return fail(409, 'Este usuario ya tiene contraseña');
    if (!body.password) return fail(400, 'Escribe una contraseña');
    user.password = String(body.password);
    return [200, { user_id: user.id }];
  })],

  ['POST', '/api/:event/login', onEvent(({ event, body }) => {
    const user = byEmail(event, body.email);
    if (!user || !user.password || user.password !== body.password) return fail(401, 'Correo o contraseña incorrectos');
    const token = crypto.randomBytes(24).toString('hex');
    sessions.set(token, { event: event.id, user: user.id });
    return [200, userRecord(user, token)];
  })],

  ['POST', '/api/:event/register', onEvent(({ event, body }) => {
    if (!event.user_register_app) return fail(403, 'El registro desde la app no está abierto para este evento');
    if (!body.email || !body.password || !body.name) return fail(400, 'Faltan datos para el registro');
    if (byEmail(event, body.email)) return fail(409, 'Ese correo ya está registrado');
    const user = { id: nextId(allUsers()), email: String(body.email).trim(), password: String(body.password),
      name: body.name, lastName: body.lastName || '', company: '', image: '', show_chat: true,
      user_type: body.user_type || 'assitant', blocked: [], deleted_notifications: [], device_tokens: [],
      ticket: { inscription_type: 'Registro en la app', paypal_amount: '0.00', paypal_transaction_id: '' } };
    event.users.push(user);
    return [201, { user_id: user.id, email: user.email }];
  })],

  ['POST', '/api/:event/recover-password', onEvent(({ event, body }) => {
    const user = byEmail(event, body.email);
    if (!user) return fail(404, 'No hay una cuenta con ese correo');
    user.recovery_requested = stamp(new Date());
    return [200, { email: user.email }];
  })],

  ['POST', '/api/:event/users/:user/profile', withSession(({ me, params, body }) => {
    if (Number(params.user) !== me.id) return fail(403, 'Sólo puedes cambiar tu propio perfil');
    me.profile_data = { diet: body.diet, phone: body.phone, rfc: body.rfc, special_requests: body.special_requests };
    return [200, { user_id: me.id, profile_data: me.profile_data }];
  })],

  // Main screen
  ['GET', '/api/:event/menu', withSession(({ event }) => [200, { enable_components: event.enable_components }])],

  ['POST', '/api/:event/device-token', withSession(({ me, body }) => {
    if (!body.device_token) return fail(400, 'Falta el token del dispositivo');
    if (!me.device_tokens.includes(body.device_token)) me.device_tokens.push(body.device_token);
    return [200, { device_token: body.device_token }];
  })],

  ['POST', '/api/:event/logout', withSession(({ token }) => {
    sessions.delete(token);
    return [200, { logged_out: true }];
  })],

  // Modules
  ['GET', '/api/:event/schedule', withSession(({ event, me }) => [200, [...event.schedule].sort((a, b) => a.day - b.day)
    .map((day) => ({ day: day.date, poll_url: day.poll_url, live_polling_url: day.live_polling_url,
      Activities: [...day.activities].sort((a, b) => a.start_date.localeCompare(b.start_date))
        .map((a) => activityView(event, a, me)) }))])],

  ['GET', '/api/:event/ticket', withSession(({ me }) => [200, { ...me.ticket, user_id: me.id, user_type: me.user_type }])],

  ['GET', '/api/:event/speakers', withSession(({ event }) => [200, event.speakers])],

  ['GET', '/api/:event/news', withSession(({ event }) => [200, event.news])],

  ['GET', '/api/:event/about', withSession(({ event }) => [200, event.about.filter((page) => page.show !== false)])],

  ['GET', '/api/:event/notifications', withSession((ctx) => [200, page(newestFirst(ctx.event.notifications)
    .filter((n) => !ctx.me.deleted_notifications.includes(n.id))
    .map(({ ago, schedule_in, ...note }) => note), ctx)])],

  ['DELETE', '/api/:event/notifications/:id', withSession(({ event, me, params }) => {
    const note = event.notifications.find((n) => n.id === Number(params.id));
    if (!note || me.deleted_notifications.includes(note.id)) return fail(404, 'Notificación no encontrada');
    me.deleted_notifications.push(note.id);
    return [200, { deleted: note.id }];
  })],

  ['GET', '/api/:event/stands', withSession(({ event, me }) => [200, { stands: event.stands.map((s) => ({
    id: s.id, stand_name: s.stand_name, stand_brief: s.stand_brief, logo: s.logo, company: s.company,
    scanned: event.checkins.some((c) => c.user === me.id && c.stand === s.id), user_score: s.ratings[me.id] || 0 })) }])],

  ['POST', '/api/:event/stands/:id/rating', withSession(({ event, me, params, body }) => {
    const stand = event.stands.find((s) => s.id === Number(params.id));
    if (!stand) return fail(404, 'Stand no encontrado');
    const rating = Number(body.rating);
    if (!(rating >= 1 && rating <= 5)) return fail(400, 'La calificación va de 1 a 5');
    if (stand.ratings[me.id]) return fail(409, 'Ya calificaste este stand');
    stand.ratings[me.id] = rating;
    return [200, { stand_id: stand.id, user_score: rating }];
  })],

  ['GET', '/api/:event/contact', withSession(({ event }) => [200, { directory: event.contact }])],

  // Social wall: pages of the whole wall, newest first, with this user's flags
  ['GET', '/api/:event/posts', withSession((ctx) => [200, page(newestFirst(ctx.event.posts), ctx)
    .map((p) => postView(ctx.event, p, ctx.me))])],

  ['POST', '/api/:event/posts', withSession(({ event, me, body }) => {
    if (!String(body.message || '').trim()) return fail(400, 'Escribe algo para publicar');
    const post = { id: nextId(event.posts), user: me.id, message: body.message, created: stamp(new Date()),
      likes: [], comments: [], reports: [], active: true };
    event.posts.push(post);
    return [201, postView(event, post, me)];
  })],

  ['POST', '/api/:event/posts/:id/like', withSession(({ event, me, params }) => {
    const post = event.posts.find((p) => p.id === Number(params.id));
    if (!post) return fail(404, 'Publicación no encontrada');
    if (post.likes.includes(me.id)) post.likes.splice(post.likes.indexOf(me.id), 1);
    else post.likes.push(me.id);
    return [200, { likes: post.likes.length, user_like: post.likes.includes(me.id) }];
  })],

  ['POST', '/api/:event/posts/:id/photo', withSession((ctx) => {
    const post = ctx.event.posts.find((p) => p.id === Number(ctx.params.id));
    if (!post) return fail(404, 'Publicación no encontrada');
    if (post.user !== ctx.me.id) return fail(403, 'Sólo el autor puede agregar la foto');
    const url = storeUpload(ctx, ctx.files.file);
    if (!url) return fail(400, 'Falta la foto');
    post.post_image = url;
    return [200, { url }];
  })],

  ['POST', '/api/:event/posts/:id/comments', withSession(({ event, me, params, body }) => {
    const post = event.posts.find((p) => p.id === Number(params.id));
    if (!post) return fail(404, 'Publicación no encontrada');
    if (!String(body.text || '').trim()) return fail(400, 'Escribe un comentario');
    const comment = { id: nextId(event.posts.flatMap((p) => p.comments)), user: me.id, text: body.text, created: stamp(new Date()) };
    post.comments.push(comment);
    return [201, commentView(event, post, comment)];
  })],

  ['POST', '/api/:event/posts/:id/report', withSession(({ event, me, params }) => {
    const post = event.posts.find((p) => p.id === Number(params.id));
    if (!post) return fail(404, 'Publicación no encontrada');
    if (!post.reports.includes(me.id)) post.reports.push(me.id);
    return [200, { post_id: post.id, reported: true }];
  })],

  ['POST', '/api/:event/users/:user/block', withSession(({ event, me, params }) => {
    const user = findUser(event, params.user);
    if (!user || user.id === me.id) return fail(404, 'Usuario no encontrado');
    if (!me.blocked.includes(user.id)) me.blocked.push(user.id);
    return [200, { blocked_user: user.id }];
  })],

  // Chat
  ['GET', '/api/:event/visitors', withSession(({ event, me }) => [200, { results: event.users
    .filter((u) => u.show_chat && u.id !== me.id)
    .sort((a, b) => `${a.name} ${a.lastName}`.localeCompare(`${b.name} ${b.lastName}`, 'es')).map(postingUser) }])],

  ['GET', '/api/:event/chats', withSession(({ event, me }) => [200, event.chats
    .filter((room) => room.chat.split('to').map(Number).includes(me.id)).map((room) => chatView(event, room, me))])],

  ['POST', '/api/:event/chats/verify', withSession(({ event, me, body }) => {
    const receiver = findUser(event, body.receiver_id);
    if (Number(body.user_id) !== me.id) return fail(403, 'Sólo puedes abrir tus propias conversaciones');
    if (!receiver || !receiver.show_chat || receiver.id === me.id) return fail(404, 'Este asistente no está en el chat');
    return [200, { chat_id: chatRoom(event, me.id, receiver.id).chat }];
  })],

  // Rally
  ['GET', '/api/:event/rally', withSession(({ event, me }) => [200, rallyProgress(event, me)])],

  // rally_status 0: stand, 1: stand again, 2: unknown code, 3: no rally, 4: activity, 5: activity again
  ['POST', '/api/:event/rally/check-in', withSession(({ event, me, body }) => {
    if (!event.rally.enabled) return [200, { rally_status: 3 }];
    const code = String(body.code || '').replace(/-/g, '').toUpperCase();
    const sameCode = (c) => c && c.replace(/-/g, '').toUpperCase() === code;
    const stand = event.stands.find((s) => sameCode(s.qr_code));
    if (stand) {
      const stand_info = { id: stand.id, stand_name: stand.stand_name };
      if (event.checkins.some((c) => c.user === me.id && c.stand === stand.id)) return [200, { rally_status: 1, stand_info }];
      event.checkins.push({ user: me.id, stand: stand.id });
      return [200, { rally_status: 0, stand_info, stand_points: stand.points, ...rallyProgress(event, me) }];
    }
    const activity = allActivities(event).find((a) => sameCode(a.checkin_code));
    if (!activity) return [200, { rally_status: 2 }];
    if (event.checkins.some((c) => c.user === me.id && c.activity === activity.id)) return [200, { rally_status: 5 }];
    event.checkins.push({ user: me.id, activity: activity.id });
    return [200, { rally_status: 4, activity_points: event.rally.activity_points, ...rallyProgress(event, me) }];
  })],

  // Schedule
  ['POST', '/api/:event/activities/:id/interested', withSession(({ event, me, params, body }) => {
    const activity = allActivities(event).find((a) => a.id === Number(params.id));
    if (!activity) return fail(404, 'Actividad no encontrada');
    const checkIn = body.check_in === true || body.check_in === 'true';
    activity.interested = activity.interested.filter((id) => id !== me.id).concat(checkIn ? [me.id] : []);
    return [200, { user_check_in: checkIn, interested: activity.interested.length }];
  })],

  ['GET', '/api/:event/activities/:id/interested', withSession(({ event, params }) => {
    const activity = allActivities(event).find((a) => a.id === Number(params.id));
    if (!activity) return fail(404, 'Actividad no encontrada');
    return [200, activity.interested.map((id) => postingUser(findUser(event, id)))];
  })],

  ['POST', '/api/:event/activities/:id/rating', withSession(({ event, me, params, body }) => {
    const activity = allActivities(event).find((a) => a.id === Number(params.id));
    if (!activity) return fail(404, 'Actividad no encontrada');
    const rating = Number(body.rating);
    if (!(rating >= 1 && rating <= 5)) return fail(400, 'La calificación va de 1 a 5');
    if (activity.ratings[me.id]) return fail(409, 'Ya calificaste esta actividad');
    activity.ratings[me.id] = { rating, comments: body.comments || '' };
    return [200, activityView(event, activity, me)];
  })],

  ['POST', '/api/:event/activities/:id/questions', withSession(({ event, me, params, body }) => {
    const activity = allActivities(event).find((a) => a.id === Number(params.id));
    if (!activity) return fail(404, 'Actividad no encontrada');
    if (!activity.speakers.includes(Number(body.speaker_id))) return fail(404, 'El ponente no participa en esta actividad');
    if (!String(body.question || '').trim()) return fail(400, 'Escribe tu pregunta');
    const question = { id: event.questions.length + 1, activity: activity.id, speaker: Number(body.speaker_id),
      user: me.id, question: body.question, created: stamp(new Date()) };
    event.questions.push(question);
    return [201, question];
  })],

  // Profile
  ['POST', '/api/:event/profile/photo', withSession((ctx) => {
    const url = storeUpload(ctx, ctx.files.file);
    if (!url) return fail(400, 'Falta la foto');
    ctx.me.image = url;
    return [200, { url }];
  })],

  ['POST', '/api/:event/profile/chat-visibility', withSession(({ me, body }) => {
    me.show_chat = body.show_chat === true || body.show_chat === 'true';
    return [200, { show_chat: me.show_chat }];
  })],

  // Files: what was uploaded, and the seed's pictures (a plain colour each)
  ['GET', '/uploads/:name', ({ params }) => (uploads.has(params.name) ? [200, uploads.get(params.name)] : fail(404, 'Archivo no encontrado'))],

  ['GET', '/media/:name', ({ params }) => [200, plainPicture(params.name)]],

  // An event's home page, the address its settings give as home_url
  ['GET', '/registro/:page', ({ state, params }) => {
    const event = Object.values(state.events).find((e) => e.settings.home_url.endsWith(`/registro/${params.page}`));
    if (!event) return fail(404, 'Página no encontrada');
    return [200, `<!DOCTYPE html><html lang="es"><head><meta charset="utf-8"><title>${event.info.name}</title></head>`
      + `<body><h1>${event.info.name}</h1><p>${event.info.slogan}</p><p>${event.info.description}</p>`
      + `<p>Inscripciones: ${event.info.email}</p></body></html>`];
  }],

  // The pages a schedule day's poll_url (survey) and live_polling_url (live polling) open
  ['GET', '/encuestas/:event/:day', (ctx) => dayPage(ctx, 'poll_url', 'Encuesta')],

  ['GET', '/votaciones/:event/:day', (ctx) => dayPage(ctx, 'live_polling_url', 'Votación en vivo')],
];

// The chat room of two users, whichever of them opened it first; a new one if they have none.
function chatRoom(event, a, b) {
  let room = event.chats.find((r) => [`${a}to${b}`, `${b}to${a}`].includes(r.chat));
  if (!room) {
    room = { chat: `${a}to${b}`, messages: [] };
    event.chats.push(room);
  }
  return room;
}

// The HTML page of the schedule day whose link (poll_url or live_polling_url) was asked for: the
// event, the day and the day's activities; 404 for a link no day has.
function dayPage(ctx, link, title) {
  const pathname = new URL(ctx.req.url, BASE).pathname.replace(/\/$/, '');
  for (const event of Object.values(ctx.state.events)) {
    const day = event.schedule.find((d) => d[link] && new URL(d[link]).pathname === pathname);
    if (!day) continue;
    const items = day.activities.filter((a) => a.type !== 'break').map((a) => `<li>${a.name} (${a.hall})</li>`).join('');
    return [200, `<!DOCTYPE html><html lang="es"><head><meta charset="utf-8"><title>${title}</title></head><body>`
      + `<h1>${title}</h1><p>${event.info.name}, ${day.date}</p><ul>${items}</ul></body></html>`];
  }
  return fail(404, 'Página no encontrada');
}

// A 64x64 PNG of one colour, chosen from the name.
function plainPicture(name) {
  let hash = 7;
  for (const c of name) hash = (hash * 31 + c.charCodeAt(0)) >>> 0;
  const rgb = [hash & 255, (hash >> 8) & 255, (hash >> 16) & 255].map((v) => 60 + (v % 150));
  const row = Buffer.from([0, ...Array(64).fill(rgb).flat()]);
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
    return n >>> 0;
  });
  const crc = (buf) => (buf.reduce((c, byte) => crcTable[(c ^ byte) & 255] ^ (c >>> 8), 0xffffffff) ^ 0xffffffff) >>> 0;
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type), data]);
    const out = Buffer.alloc(body.length + 8);
    out.writeUInt32BE(data.length, 0);
    body.copy(out, 4);
    out.writeUInt32BE(crc(body), body.length + 4);
    return out;
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(64, 0);
  header.writeUInt32BE(64, 4);
  header[8] = 8;   // bit depth
  header[9] = 2;   // RGB
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(64).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

const mapRoutes = require('./mapapi').routes;

// --- server -----------------------------------------------------------------------------------

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, `http://${req.headers.host || HOST}`);
  const query = Object.fromEntries(url.searchParams);
  try {
    const found = match(url.pathname.startsWith('/v1/') ? mapRoutes : appRoutes, req.method, url.pathname);
    if (!found) return send(res, 404, { error: 'Not found' });
    const { fields, files } = parseBody(req, await readBody(req));
    const ctx = { req, params: found.params, query, body: fields, files, state, host: req.headers.host || HOST };
    const [status, body] = await found.handler(ctx);
    if (Buffer.isBuffer(body)) {
      res.writeHead(status, { 'Content-Type': 'application/octet-stream' });
      return res.end(body);
    }
    send(res, status, body);
  } catch (e) {
    send(res, 500, { error: String(e && e.message || e) });
  }
});

// Chat: ws://host/ws/<event>/chat/<chatId>/. A message {"message", "sender", "receiver"} from one
// of the room's two users is stored, and every socket in the room gets {"message": [...]}, the
// room's whole list.
const sockets = new WebSocketServer({ noServer: true });
const rooms = new Map();   // "<event>/<chatId>" -> sockets
server.on('upgrade', (req, socket, head) => {
  const found = /^\/ws\/([^/]+)\/chat\/(\d+)to(\d+)\/?$/.exec(new URL(req.url, BASE).pathname);
  const event = found && state.events[found[1]];
  if (!event) return socket.destroy();
  const members = [Number(found[2]), Number(found[3])];
  sockets.handleUpgrade(req, socket, head, (ws) => {
    const key = `${event.id}/${found[2]}to${found[3]}`;
    if (!rooms.has(key)) rooms.set(key, new Set());
    rooms.get(key).add(ws);
    ws.on('close', () => rooms.get(key).delete(ws));
    ws.on('message', (data) => {
      let sent;
      try { sent = JSON.parse(data.toString()); } catch (e) { return; }
      const sender = Number(sent.sender);
      const receiver = Number(sent.receiver);
      if (sender === receiver || !members.includes(sender) || !members.includes(receiver)) return;
      if (!String(sent.message || '').trim()) return;
      const room = chatRoom(event, members[0], members[1]);
      room.messages.push({ id: nextId(event.chats.flatMap((r) => r.messages)), sender, receiver,
        text: String(sent.message), created: stamp(new Date()) });
      const answer = JSON.stringify({ message: room.messages.map((m) => messageView(event, room, m)) });
      for (const peer of rooms.get(key)) if (peer.readyState === peer.OPEN) peer.send(answer);
    });
  });
});

server.listen(PORT, HOST, () => console.log(`backend replacement on http://${HOST}:${PORT}`));
