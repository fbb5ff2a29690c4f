// Runs the page agent on small pages of its own in jsdom, with `webkit` bound as
// AndroidShim.pageAgentScript binds it, and checks the messages it posts.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/js/pageAgent.js'), 'utf8');

function runAgent(html, url = 'https://shop.example/item/1') {
  const dom = new JSDOM(html, { url, runScripts: 'outside-only' });
  // Messages cross the bridge as JSON, as JsBridgeInterface receives them.
  const posted = [];
  dom.window.__webkit = {
    messageHandlers: { pcBridge: { postMessage: (msg) => { posted.push(JSON.parse(JSON.stringify(msg))); return Promise.resolve(null); } } }
  };
  dom.window.eval(`(function(webkit){\n${source}\n;}).call(window, window.__webkit);`);
  return { dom, posted };
}

const jsonLdPage = `<html><head>
<meta property="og:site_name" content="Example Shop">
<script type="application/ld+json">{"@context":"https://schema.org","@graph":[{"@type":"BreadcrumbList"},
 {"@type":"Product","name":"Switch Proコントローラー","gtin13":"4902370535730","mpn":"HAC-A-FSSKA",
  "image":["https://shop.example/p.jpg"],"offers":{"@type":"Offer","price":"7,678","priceCurrency":"JPY"}}]}</script>
</head><body></body></html>`;

test('a JSON-LD product page posts the product with its JAN and price', () => {
  const { posted } = runAgent(jsonLdPage);
  assert.deepStrictEqual(posted, [{
    type: 'productExtracted',
    payload: {
      url: 'https://shop.example/item/1', siteName: 'Example Shop', title: 'Switch Proコントローラー', price: 7678,
      jan: '4902370535730', modelNumber: 'HAC-A-FSSKA', imageUrl: 'https://shop.example/p.jpg'
    }
  }]);
});

test('a page with meta tags only posts the product from them, named by its host', () => {
  const { posted } = runAgent(`<html><head>
    <meta property="og:title" content="ワイヤレスイヤホン">
    <meta property="product:price:amount" content="12800">
    <meta property="og:image" content="https://shop.example/e.jpg"></head></html>`);
  assert.deepStrictEqual(posted.map((m) => m.payload), [{
    url: 'https://shop.example/item/1', siteName: 'shop.example', title: 'ワイヤレスイヤホン', price: 12800,
    imageUrl: 'https://shop.example/e.jpg'
  }]);
});

test('a page without a title or a price posts nothing', () => {
  assert.deepStrictEqual(runAgent('<html><head><title>Top</title></head></html>').posted, []);
  assert.deepStrictEqual(runAgent('<html><head><meta property="og:title" content="Free"><meta property="product:price:amount" content="0"></head></html>').posted, []);
});

test('a URL change without a load posts pageChanged, then the new product', () => {
  const { dom, posted } = runAgent('<html><head></head><body></body></html>');
  const doc = dom.window.document;
  doc.head.innerHTML = '<meta property="og:title" content="次の商品"><meta property="product:price:amount" content="980">';
  dom.window.history.pushState({}, '', '/item/2');
  assert.deepStrictEqual(posted.map((m) => m.type), ['pageChanged', 'productExtracted']);
  assert.strictEqual(posted[1].payload.url, 'https://shop.example/item/2');
  assert.strictEqual(posted[1].payload.title, '次の商品');
});
