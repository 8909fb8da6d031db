// Shared by view.html and autoplay.html. The page URL carries Path (hex of the UTF-8 bytes of the
// album's Data.json path), PgId (page, from 1) and number (video, from 1 in page order).
var app = window.DgSuperiaEAlbumWeb;
var pages = [], page = 0, folder = '';

function param(name) {
    var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
    return m ? m[1] : '';
}

function videoNo(i) {
    var n = 0;
    for (var j = 0; j <= i; j++) if (pages[j].Video) n++;
    return n;
}

function show(i) {
    page = i;
    var p = pages[i];
    document.getElementById('image').src = encodeURI(folder + p.Image);
    document.getElementById('video').style.display = p.Video ? '' : 'none';
    document.getElementById('link').style.display = p.Link ? '' : 'none';
    document.getElementById('pageNo').textContent = (i + 1) + ' / ' + pages.length;
}

function playVideo() {
    location.href = 'abhigna.html?video=' + pages[page].Video + '&PgId=' + (page + 1) + '&number=' + videoNo(page);
}

function openLink() {
    location.href = 'abhigna.html?linkdata=' + pages[page].Link;
}

function closeAlbum() {
    location.href = 'close.html';
}

// Reads Data.json, shows the page PgId names (else the first) and tells the app the outcome.
function loadAlbum() {
    try {
        var path = decodeURIComponent(param('Path').replace(/(..)/g, '%$1'));
        folder = 'file://' + path.substring(0, path.lastIndexOf('/') + 1);
        var xhr = new XMLHttpRequest();
        xhr.open('GET', encodeURI('file://' + path), false);
        xhr.send();
        pages = JSON.parse(xhr.responseText).Pages;
        var start = parseInt(param('PgId'), 10) - 1;
        show(pages[start] ? start : 0);
    } catch (e) {
        app.getCompletionValues('Error: ' + e);
        return false;
    }
    app.getCompletionValues('Success');
    return true;
}
