// Reader script served at /app/reader.js (ES5): audio addresses and lesson rendering.
var ZyReader = (function () {
  function esc(s) {
    return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
  }
  function text(node) {
    var out = '';
    var parts = node.content || [];
    for (var i = 0; i < parts.length; i++) {
      out += parts[i].type === 'text' ? esc(parts[i].text) : text(parts[i]);
    }
    return out;
  }
  function block(b) {
    if (b.type === 'heading') return '<h2>' + text(b) + '</h2>';
    if (b.type === 'image') return '<img src="' + esc(b.attrs.src) + '" alt="">';
    return '<p>' + text(b) + '</p>';
  }
  return {
    AUDIO_BASE: '/audio/',
    audioUrl: function (base, key) { return base + key; },
    // A leading heading becomes the head; the other blocks are the body.
    renderLessonContent: function (doc) {
      var blocks = doc.content || [];
      var head = '';
      var start = 0;
      if (blocks.length && blocks[0].type === 'heading') { head = block(blocks[0]); start = 1; }
      var html = '';
      for (var i = start; i < blocks.length; i++) html += block(blocks[i]);
      return { head: head, html: html };
    }
  };
})();
