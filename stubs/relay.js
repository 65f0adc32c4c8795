// Stand-in for the DorvoZa relay server (ServerConfig.wsUrl), which can't be had here.
// A small working WebSocket relay: users connect at /ws?userId=<their ID>; a JSON frame with a "to"
// field is forwarded, with "from" set to the sender's ID, to that user while connected; the frame
// {"type":"check","userId":X} is answered with {"type":"check_result","userId":X,"online":<bool>}.
// Usage: node relay.js [port]   (default 18765)
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || process.env.PORT || 18765);
const users = new Map();
const wss = new WebSocketServer({ host: '127.0.0.1', port, path: '/ws' });

wss.on('connection', (socket, request) => {
  const userId = new URL(request.url, 'ws://relay').searchParams.get('userId');
  if (!userId) return socket.close(1008, 'userId required');
  users.set(userId, socket);
  socket.on('close', () => { if (users.get(userId) === socket) users.delete(userId); });
  socket.on('message', (data) => {
    let frame;
    try { frame = JSON.parse(data.toString()); } catch { return; }
    if (frame.type === 'check') {
      socket.send(JSON.stringify({ type: 'check_result', userId: frame.userId, online: users.has(frame.userId) }));
    } else if (frame.to) {
      const peer = users.get(frame.to);
      if (peer) peer.send(JSON.stringify({ ...frame, from: userId }));
    }
  });
});
wss.on('listening', () => console.log(`relay listening on ws://127.0.0.1:${port}/ws`));
