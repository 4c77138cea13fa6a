// The indoor-map API of the backend replacement (/v1/...), mounted by server.js.
'use strict';

const routes = [
];

module.exports = { routes };
