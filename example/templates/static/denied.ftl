<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${_t("m:denied.title")}</title></head><body>
<h1>${_t("m:denied.title")}</h1>
<p><a href="/home.page">${_t("m:app.title")}</a></p>
</body></html>
