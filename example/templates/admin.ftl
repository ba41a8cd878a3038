<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${_t("m:admin.title")}</title></head><body>
<h1>${_t("m:admin.title")}</h1>
<p>${session.uid}</p>
<p><a href="/home.page">${_t("m:app.title")}</a> | <a href="/logout">${_t("m:logout")}</a></p>
</body></html>
