{
 "buy": [
  {
   "name": "VIP на 30 дней",
   "price": 100,
   "type": 1,
   "img": "http://127.0.0.1:8093/img/vip.png"
  },
  {
   "name": "1 000 000 игровых денег",
   "price": 50,
   "type": 2,
   "img": ""
  }
 ]
}
