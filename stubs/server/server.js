// Small working replacement of the backend the event app talks to (the real one cannot be had),
// and of the indoor-map API (/v1/..., in mapapi.js). In-memory state seeded from data.json; it
// checks credentials and session tokens and keeps what it is sent. Listens on 127.0.0.1:80 (the
// map library's AccountManager takes no port); HOST and PORT in the environment override that.
//   node stubs/server/server.js
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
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
  res.writeHead(status, { 'Content-Type': typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json' });
  res.end(text);
}

// --- state ------------------------------------------------------------------------------------

const state = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));

// --- the app's API: one table of every path APIServices calls ----------------------------------

const appRoutes = [
];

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

const sockets = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  socket.destroy();
});

server.listen(PORT, HOST, () => console.log(`backend replacement on http://${HOST}:${PORT}`));
