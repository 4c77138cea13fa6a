// The indoor-map API of the backend replacement (/v1/...), mounted by server.js: venues, their
// universes, content and places (paged by "next"), places, place lists, access keys, directions
// (shortest path over the venue's graph) and search (over names, aliases and titles), from the
// seed data in venue.json. Every call must carry a known api_key. Access keys granted to an api
// key open more venues to it for as long as the server runs.
'use strict';
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'venue.json'), 'utf8'));
const PAGE_SIZE = 3;
// A 4x4 PNG in the map's main colour: venue and place icons, and the tiles of "Tiles" layers.
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4Kt4GRwzEcQBDghYhyDJXPgAAAABJRU5ErkJggg==', 'base64');
const ICON_DATA_URL = 'data:image/png;base64,' + PNG.toString('base64');
const granted = {}; // api key -> venue ids opened by access keys

// --- access -------------------------------------------------------------------------------------

function checkKey(ctx) {
  return data.apiKeys.includes(ctx.query.api_key);
}

function venueOpen(ctx, venueId) {
  const venue = data.venues.find((v) => v._id === venueId);
  return venue && (venue.public || (granted[ctx.query.api_key] || []).includes(venueId)) ? venue : null;
}

// Wraps a handler: 401 without a known api_key.
function keyed(handler) {
  return (ctx) => (checkKey(ctx) ? handler(ctx) : [401, { error: 'Invalid api key' }]);
}

// --- objects as the library reads them ------------------------------------------------------------

const base = (ctx) => `http://${ctx.host}/v1/`;
const fold = (text) => String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();

// The words a search matches: name, alias and titles, with and without accents.
function searchText(object) {
  const words = [object.name, object.alias, ...(object.translations || []).map((t) => t.title)];
  return [...new Set(words.flatMap((w) => [String(w).toLowerCase(), fold(w)]))].join(' ');
}

function venueJson(ctx, venue) {
  const { public: _p, authorizeCache: _c, authorizeOffline: _o, ...json } = venue;
  return { ...json, icon: `${base(ctx)}images/venue.png`, cache: { 30: ICON_DATA_URL }, search: searchText(venue), objectClass: 'venue' };
}

function placeJson(ctx, place) {
  const json = { ...place, search: searchText(place), objectClass: 'place' };
  if (place.style.markerUrl) {
    json.style = { ...place.style, markerUrl: `${base(ctx)}images/${place.style.markerUrl}` };
    json.cache = { 30: ICON_DATA_URL };
  }
  return json;
}

function placeListJson(placeList) {
  return { ...placeList, search: searchText(placeList), objectClass: 'placeList' };
}

function layerJson(ctx, layer) {
  const json = { ...layer };
  if (layer.featureCollection) json.featureCollection = JSON.stringify(layer.featureCollection);
  if (layer.type === 'Tiles') {
    json.tilesUrlTemplate = `${base(ctx)}tiles/${layer._id}/{z}/{x}/{y}.png?api_key=${ctx.query.api_key}`;
    json.tilesZipUrl = `${base(ctx)}tiles/${layer._id}.zip?api_key=${ctx.query.api_key}`;
  }
  return json;
}

const universe = (id) => data.universes.find((u) => u._id === id);
const inUniverse = (object, universeId) => !universeId || (object.universes || []).includes(universeId);

// The graph as the library stores it: nodes, and each edge both ways with its duration in
// seconds (walking at 1 m/s unless the edge says otherwise).
function graphJson(venueId) {
  const graph = data.directionsGraphs[venueId];
  const node = (id) => graph.nodes.find((n) => n.v === id).value;
  const edges = graph.edges.flatMap((e) => {
    const value = { isAccessible: e.isAccessible !== false, duration: e.duration || meters(node(e.v), node(e.w)) };
    return [{ v: e.v, w: e.w, value }, { v: e.w, w: e.v, value }];
  });
  return { nodes: graph.nodes, edges };
}

// --- directions -----------------------------------------------------------------------------------

function meters(a, b) {
  const rad = Math.PI / 180;
  const dLat = (b.lat - a.lat) * rad;
  const dLon = (b.lon - a.lon) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin(dLon / 2) ** 2;
  return 6378137 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
}

// A request point as {lat, lon, floor, venueId, placeId}: a place goes to its entrance (or
// marker), a place list to each of its places.
function resolvePoints(point) {
  if (point.placeListId) {
    const list = data.placeLists.find((l) => l._id === point.placeListId);
    return list ? list.placeIds.flatMap((id) => resolvePoints({ placeId: id })) : [];
  }
  if (point.placeId) {
    const place = data.places.find((p) => p._id === point.placeId);
    if (!place) return [];
    const at = place.entrance || place.marker;
    return [{ lat: at.latitude, lon: at.longitude, floor: place.floor, venueId: place.venueId, placeId: place._id }];
  }
  const lat = point.latitude !== undefined ? point.latitude : point.lat;
  const lon = point.longitude !== undefined ? point.longitude : point.lon;
  if (lat === undefined || lon === undefined) return [];
  return [{ lat, lon, floor: point.floor !== undefined ? point.floor : null, venueId: point.venueId }];
}

// Dijkstra from one point to the cheapest of the targets. Points join the graph at the nearest
// node of their floor; with accessible set, edges that are not accessible are left out.
function shortestPath(graph, from, targets, accessible) {
  const nodes = new Map(graph.nodes.map((n) => [n.v, { ...n.value, id: n.v }]));
  const adjacency = new Map([...nodes.keys()].map((id) => [id, []]));
  for (const e of graph.edges) {
    if (!accessible || e.value.isAccessible) adjacency.get(e.v).push({ to: e.w, cost: e.value.duration });
  }
  const join = (id, point, outgoing) => {
    const onFloor = [...nodes.values()].filter((n) => n.floor === point.floor);
    if (!onFloor.length) return false;
    const nearest = onFloor.reduce((a, b) => (meters(point, a) <= meters(point, b) ? a : b));
    nodes.set(id, { ...point, id });
    if (!adjacency.has(id)) adjacency.set(id, []);
    const cost = meters(point, nearest);
    if (outgoing) adjacency.get(id).push({ to: nearest.id, cost });
    else adjacency.get(nearest.id).push({ to: id, cost });
    return true;
  };
  if (!join('from', from, true)) return null;
  const targetIds = targets.map((t, i) => (join(`to-${i}`, t, false) ? `to-${i}` : null)).filter(Boolean);
  const dist = new Map([['from', 0]]);
  const previous = new Map();
  const open = new Set(['from']);
  const done = new Set();
  while (open.size) {
    const id = [...open].reduce((a, b) => (dist.get(a) <= dist.get(b) ? a : b));
    open.delete(id);
    done.add(id);
    for (const { to, cost } of adjacency.get(id)) {
      if (done.has(to)) continue;
      const d = dist.get(id) + cost;
      if (!dist.has(to) || d < dist.get(to)) {
        dist.set(to, d);
        previous.set(to, id);
        open.add(to);
      }
    }
  }
  const reached = targetIds.filter((id) => dist.has(id));
  if (!reached.length) return null;
  const best = reached.reduce((a, b) => (dist.get(a) <= dist.get(b) ? a : b));
  const vertices = [];
  for (let id = best; id; id = previous.get(id)) vertices.unshift({ ...nodes.get(id), cost: dist.get(best) - dist.get(id) });
  return { vertices, traveltime: dist.get(best), target: targets[Number(best.slice(3))] };
}

const boundsOf = (points) => [
  Math.min(...points.map((p) => p.lat)), Math.min(...points.map((p) => p.lon)),
  Math.max(...points.map((p) => p.lat)), Math.max(...points.map((p) => p.lon)),
];

// One route per floor visited; the connector a route leaves by or arrives through is named by
// its type.
function directionJson(request, found) {
  const routes = [];
  for (const vertex of found.vertices) {
    let route = routes[routes.length - 1];
    if (!route || route.floor !== vertex.floor) {
      if (route) route.connectorTypeTo = vertex.connector ? vertex.connector.type : '';
      route = { floor: vertex.floor, points: [], timeToEnd: vertex.cost, connectorTypeFrom: route && vertex.connector ? vertex.connector.type : '' };
      routes.push(route);
    }
    const last = route.points[route.points.length - 1];
    if (!last || last.lat !== vertex.lat || last.lon !== vertex.lon) route.points.push(vertex);
  }
  const json = routes.map((r, i) => {
    let distance = 0;
    for (let k = 1; k < r.points.length; k++) distance += meters(r.points[k - 1], r.points[k]);
    return {
      floor: r.floor, fromFloor: i > 0 ? routes[i - 1].floor : null, toFloor: i < routes.length - 1 ? routes[i + 1].floor : null,
      isStart: i === 0, isEnd: i === routes.length - 1, distance, timeToEnd: r.timeToEnd,
      bounds: boundsOf(r.points), connectorTypeFrom: r.connectorTypeFrom, connectorTypeTo: r.connectorTypeTo || '',
      path: r.points.map((p) => [p.lat, p.lon]),
    };
  });
  const wrapper = (p) => ({ latitude: p.lat, longitude: p.lon, floor: p.floor, venueId: p.venueId, placeId: p.placeId });
  return {
    from: wrapper(found.vertices[0]), to: wrapper(found.target),
    distance: json.reduce((sum, r) => sum + r.distance, 0), traveltime: found.traveltime,
    route: json, bounds: boundsOf(found.vertices), waypoints: [],
  };
}

function directions(ctx) {
  const body = ctx.body || {};
  const [from] = resolvePoints(body.from || {});
  const targets = [].concat(body.to || []).flatMap(resolvePoints);
  if (!from || !targets.length) return [400, { error: 'from and to are required' }];
  const venueId = from.venueId || targets[0].venueId;
  if (!venueOpen(ctx, venueId) || !data.directionsGraphs[venueId]) return [404, { error: 'No directions in this venue' }];
  const found = shortestPath(graphJson(venueId), from, targets, Boolean(body.options && body.options.isAccessible));
  return found ? [200, directionJson(body, found)] : [404, { error: 'No path found' }];
}

// --- search ---------------------------------------------------------------------------------------

// Every word of the query must start a word of the object's name, alias or titles; names that
// start with the query come first.
function search(ctx) {
  const body = ctx.body || {};
  const words = fold(body.query).split(/\s+/).filter(Boolean);
  const classes = body.objectClass || ['venue', 'place', 'placeList'];
  const matches = (object) => {
    const own = fold(searchText(object)).split(/[\s-]+/);
    return words.every((w) => own.some((o) => o.startsWith(w)));
  };
  const inVenue = (o) => (!body.venueId || o.venueId === body.venueId) && venueOpen(ctx, o.venueId) && inUniverse(o, body.universeId);
  const hits = [];
  if (classes.includes('venue')) {
    hits.push(...data.venues.filter((v) => venueOpen(ctx, v._id) && (!body.organizationId || v.owner === body.organizationId) && matches(v)).map((v) => venueJson(ctx, v)));
  }
  if (classes.includes('placeList')) hits.push(...data.placeLists.filter((l) => l.isSearchable && inVenue(l) && matches(l)).map(placeListJson));
  if (classes.includes('place')) {
    const places = data.places.filter((p) => p.isSearchable && inVenue(p) && matches(p));
    const first = fold(body.query);
    places.sort((a, b) => Number(!fold(a.name).startsWith(first)) - Number(!fold(b.name).startsWith(first)));
    hits.push(...places.map((p) => placeJson(ctx, p)));
  }
  return [200, { hits }];
}

// --- content --------------------------------------------------------------------------------------

function content(ctx) {
  const venue = venueOpen(ctx, ctx.params.id);
  if (!venue) return [404, { error: 'Venue not found' }];
  const universeId = ctx.query.universeId || venue.universes[0];
  if (!venue.universes.includes(universeId)) return [404, { error: 'Universe not found' }];
  const ofVenue = (list) => list.filter((o) => o.venueId === venue._id && inUniverse(o, universeId));
  const json = {
    venue: venueJson(ctx, venue),
    universe: universe(universeId),
    accessibleUniverses: venue.universes.map(universe),
    layers: ofVenue(data.layers).map((l) => layerJson(ctx, l)),
    connectorPlaces: ofVenue(data.connectorPlaces),
    placeLists: ofVenue(data.placeLists).map(placeListJson),
    mainFroms: [],
    mainSearches: [],
    stylesheets: data.stylesheets.filter((s) => s.venueId === venue._id),
    authorizeCache: venue.authorizeCache,
    authorizeOffline: venue.authorizeOffline,
  };
  if (ctx.query.offline === 'true' && data.directionsGraphs[venue._id]) json.directionsGraph = { data: graphJson(venue._id) };
  return [200, json];
}

// Places of a venue's universe, PAGE_SIZE a page; "next" is the full URL of the next page.
function contentPlaces(ctx) {
  const venue = venueOpen(ctx, ctx.params.id);
  if (!venue) return [404, { error: 'Venue not found' }];
  const universeId = ctx.query.universeId || venue.universes[0];
  const places = data.places.filter((p) => p.venueId === venue._id && inUniverse(p, universeId));
  const page = Math.max(1, Number(ctx.query.page) || 1);
  let next = null;
  if (page * PAGE_SIZE < places.length) {
    const query = new URLSearchParams({ ...ctx.query, page: String(page + 1) });
    next = `${base(ctx)}content/venues/${venue._id}/places?${query}`;
  }
  return [200, { places: places.slice((page - 1) * PAGE_SIZE, page * PAGE_SIZE).map((p) => placeJson(ctx, p)), next }];
}

// --- tile archives --------------------------------------------------------------------------------

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
const crc32 = (buffer) => (buffer.reduce((c, b) => CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8), 0xffffffff) ^ 0xffffffff) >>> 0;

// A stored (uncompressed) zip of the given [name, Buffer] entries; names ending in "/" are folders.
function zip(entries) {
  const locals = [];
  const centrals = [];
  let offset = 0;
  for (const [name, content] of entries) {
    const nameBytes = Buffer.from(name);
    const crc = crc32(content);
    const local = Buffer.alloc(30);
    local.writeUInt32LE(0x04034b50, 0);
    local.writeUInt16LE(20, 4);
    local.writeUInt32LE(crc, 14);
    local.writeUInt32LE(content.length, 18);
    local.writeUInt32LE(content.length, 22);
    local.writeUInt16LE(nameBytes.length, 26);
    const central = Buffer.alloc(46);
    central.writeUInt32LE(0x02014b50, 0);
    central.writeUInt16LE(20, 4);
    central.writeUInt16LE(20, 6);
    central.writeUInt32LE(crc, 16);
    central.writeUInt32LE(content.length, 20);
    central.writeUInt32LE(content.length, 24);
    central.writeUInt16LE(nameBytes.length, 28);
    central.writeUInt32LE(name.endsWith('/') ? 0x10 : 0, 38);
    central.writeUInt32LE(offset, 42);
    locals.push(local, nameBytes, content);
    centrals.push(central, nameBytes);
    offset += local.length + nameBytes.length + content.length;
  }
  const directory = Buffer.concat(centrals);
  const end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0);
  end.writeUInt16LE(entries.length, 8);
  end.writeUInt16LE(entries.length, 10);
  end.writeUInt32LE(directory.length, 12);
  end.writeUInt32LE(offset, 16);
  return Buffer.concat([...locals, directory, end]);
}

// The archive of a "Tiles" layer: a folder named after the layer with the zoom-18 tile at the
// center of the layer's geometry, as {z}/{x}/{y}.png.
function tileArchive(ctx) {
  const layer = data.layers.find((l) => `${l._id}.zip` === ctx.params.file && l.type === 'Tiles');
  if (!layer || !venueOpen(ctx, layer.venueId)) return [404, { error: 'Layer not found' }];
  const ring = layer.geometry.coordinates[0];
  const lon = ring.reduce((s, p) => s + p[0], 0) / ring.length;
  const lat = (ring.reduce((s, p) => s + p[1], 0) / ring.length) * Math.PI / 180;
  const z = 18;
  const x = Math.floor((lon + 180) / 360 * 2 ** z);
  const y = Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 2 ** z);
  const folder = `${layer._id}/`;
  return [200, zip([[folder, Buffer.alloc(0)], [`${folder}${z}/`, Buffer.alloc(0)], [`${folder}${z}/${x}/`, Buffer.alloc(0)], [`${folder}${z}/${x}/${y}.png`, PNG]])];
}

// --- routes ---------------------------------------------------------------------------------------

const found = (object) => (object ? [200, object] : [404, { error: 'Not found' }]);

const routes = [
  ['GET', '/v1/venues', keyed((ctx) => [200, data.venues
    .filter((v) => venueOpen(ctx, v._id))
    .filter((v) => (!ctx.query.venueId || ctx.query.venueId === v._id) && (!ctx.query.organizationId || ctx.query.organizationId === v.owner)
      && (!ctx.query.alias || ctx.query.alias === v.alias) && (!ctx.query.name || ctx.query.name === v.name))
    .map((v) => venueJson(ctx, v))])],
  ['GET', '/v1/venues/:id', keyed((ctx) => found(venueOpen(ctx, ctx.params.id) && venueJson(ctx, venueOpen(ctx, ctx.params.id))))],
  ['GET', '/v1/venues/:id/universes', keyed((ctx) => found(venueOpen(ctx, ctx.params.id) && venueOpen(ctx, ctx.params.id).universes.map(universe)))],
  ['GET', '/v1/universes/:id', keyed((ctx) => found(universe(ctx.params.id)))],
  ['GET', '/v1/content/venues/:id', keyed(content)],
  ['GET', '/v1/content/venues/:id/places', keyed(contentPlaces)],
  ['GET', '/v1/places/:id', keyed((ctx) => {
    const place = data.places.find((p) => p._id === ctx.params.id && venueOpen(ctx, p.venueId));
    return found(place && placeJson(ctx, place));
  })],
  ['GET', '/v1/placeLists/:id', keyed((ctx) => {
    const list = data.placeLists.find((l) => l._id === ctx.params.id && venueOpen(ctx, l.venueId));
    return found(list && placeListJson(list));
  })],
  ['GET', '/v1/access/:key', keyed((ctx) => {
    const access = data.accessKeys.find((a) => a.key === ctx.params.key);
    if (!access) return [404, { error: 'Unknown access key' }];
    const venues = granted[ctx.query.api_key] || (granted[ctx.query.api_key] = []);
    venues.push(...access.venueIds.filter((id) => !venues.includes(id)));
    return [200, { venueIds: access.venueIds }];
  })],
  ['POST', '/v1/directions', keyed(directions)],
  ['POST', '/v1/search', keyed(search)],
  ['GET', '/v1/images/:file', keyed(() => [200, PNG])],
  ['GET', '/v1/tiles/:file', keyed(tileArchive)],
  ['GET', '/v1/tiles/:layer/:z/:x/:y', keyed((ctx) => found(data.layers.some((l) => l._id === ctx.params.layer && l.type === 'Tiles') && PNG))],
];

module.exports = { routes };
