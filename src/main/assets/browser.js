// Injected after every page of the browser tab: links with target="_blank" open outside the app.
(function () {
    var links = document.querySelectorAll('a[target="_blank"]');
    for (var i = 0; i < links.length; i++) {
        links[i].href = 'newtab:' + links[i].href;
        links[i].removeAttribute('target');
    }
})();
