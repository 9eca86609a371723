// Stand-in for the chat app's server: the remote config, image uploads and the Socket.IO chat
// (pairing strangers and relaying their messages and receipts). Settings: PORT (default 3000, 0 for
// any free port), CONFIG (the config file, default config.json beside this file), UPLOAD_DIR.
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');

const configFile = process.env.CONFIG || path.join(__dirname, 'config.json');
const uploadDir = process.env.UPLOAD_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'chatr-uploads-'));

function readBody(req, done) {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => done(Buffer.concat(chunks).toString('utf8')));
}

function answer(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

const server = http.createServer((req, res) => {
  if (req.method === 'POST' && req.url === '/config') {
    readBody(req, () => answer(res, 200, 'application/json', fs.readFileSync(configFile)));
  } else if (req.method === 'POST' && req.url === '/upload') {
    readBody(req, (text) => {
      try {
        const upload = JSON.parse(text);
        const bytes = Buffer.from(upload.image, 'base64');
        const name = Date.now() + '-' + path.basename(upload.name || 'image');
        fs.writeFileSync(path.join(uploadDir, name), bytes);
        const url = 'http://' + req.headers.host + '/files/' + encodeURIComponent(name);
        answer(res, 200, 'application/json', JSON.stringify({ url: url, fileSize: bytes.length }));
      } catch (e) {
        answer(res, 400, 'application/json', JSON.stringify({ error: String(e) }));
      }
    });
  } else if (req.method === 'GET' && req.url.startsWith('/files/')) {
    const file = path.join(uploadDir, path.basename(decodeURIComponent(req.url.slice(7))));
    if (fs.existsSync(file)) {
      answer(res, 200, 'application/octet-stream', fs.readFileSync(file));
    } else {
      answer(res, 404, 'text/plain', 'not found');
    }
  } else {
    answer(res, 404, 'text/plain', 'not found');
  }
});

const io = require('socket.io')(server);
const users = {};
const waiting = [];
const chats = {};
let nextChatId = 1;

function partnerOf(socket, chatId) {
  const chat = chats[chatId];
  if (!chat || chat.indexOf(socket) < 0) return null;
  return chat[0] === socket ? chat[1] : chat[0];
}

function endChat(socket, chatId) {
  const partner = partnerOf(socket, chatId);
  if (partner) {
    delete chats[chatId];
    partner.emit('chatEnded', { chatId: chatId });
  }
}

io.on('connection', (socket) => {
  socket.userId = socket.handshake.query.userId;
  socket.chatIds = [];
  socket.emit('onConnection', {});

  socket.on('register', (data) => {
    users[socket.userId] = data;
    socket.emit('Cregister', {});
  });

  socket.on('startChat', () => {
    socket.chatIds.forEach((chatId) => endChat(socket, chatId));
    socket.chatIds = [];
    if (waiting.indexOf(socket) >= 0) return;
    const partner = waiting.shift();
    if (!partner) {
      waiting.push(socket);
      return;
    }
    const chatId = 'chat-' + nextChatId++;
    chats[chatId] = [partner, socket];
    partner.chatIds.push(chatId);
    socket.chatIds.push(chatId);
    partner.emit('chatStarted', { chatId: chatId });
    socket.emit('chatStarted', { chatId: chatId });
  });

  socket.on('message', (data) => {
    const partner = partnerOf(socket, data.chatId);
    if (!partner) return;
    socket.emit('messageSent', { key: data.key });
    partner.emit('message', {
      key: data.key, type: data.type, text: data.text, fileSize: data.fileSize, timestamp: Date.now(),
    });
  });

  ['messageReceived', 'messageRead'].forEach((event) => {
    socket.on(event, (data) => {
      const partner = partnerOf(socket, data.chatId);
      if (partner) partner.emit(event, { key: data.key });
    });
  });

  socket.on('endChat', (data) => endChat(socket, data.chatId));

  socket.on('reportChat', (data) => console.log('reportChat ' + JSON.stringify(data)));

  socket.on('disconnect', () => {
    const index = waiting.indexOf(socket);
    if (index >= 0) waiting.splice(index, 1);
    socket.chatIds.forEach((chatId) => endChat(socket, chatId));
  });
});

server.listen(Number(process.env.PORT || 3000), () => {
  console.log('listening on ' + server.address().port);
});
